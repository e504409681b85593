/*
 * Pulls Azure AD users and groups page by page from the Microsoft Graph delta endpoints and turns
 * each object into one or more Solr documents that link identifiers through their inbound_ss and
 * outbound_ss sets. index builds one HTTP client and runs the user crawl, then the group crawl,
 * handing each page to a consumer that appends documents to a shared batch. That batch is flushed
 * to Solr in chunks and once more at the end. A bearer token from the client-credentials login is
 * cached and reused by every Graph call, and every HTTP call runs under the same Failsafe retry
 * policy. The delta link returned by the last page of each crawl is stored as a job-state record
 * after the final flush, so the next run requests only changes. Group documents also collect
 * member UPNs through a separate paged members call per group.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.config.OnPremisesDomainMapping;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapExporter;
import com.ixsadex.connector.plugins.ldapacls.exporter.LdapTypeEnum;
import com.ixsadex.connector.plugins.ldapacls.exporter.SolrIndexerUtil;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.state.JobStateUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes Azure AD users and groups read from the MS Graph API into Solr as linked objects.
 * Each object lists the ids it can be reached by in inbound_ss and the ids it points to in outbound_ss.
 */
public class AzureActiveDirectorySolrIndexer {
  private static final Logger logger = LoggerFactory.getLogger(AzureActiveDirectorySolrIndexer.class);
  /**
   * Documents in batch are sent once its size reaches this. The check runs only after a whole
   * object has been added, so a flush can carry a few more than 50.
   */
  public static final int SOLR_UPDATE_BATCH_SIZE = 50;
  public static final String ON_PREMISES_SECURITY_IDENTIFIER = "onPremisesSecurityIdentifier";
  public static final String LOGIN_ENDPOINT_FMT = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
  public static final String GRAPH_MICROSOFT_COM_DEFAULT = "https://graph.microsoft.com/.default";
  public static final String CLIENT_CREDENTIALS = "client_credentials";
  public static final String GRAPH_BASE_ENDPOINT = "https://graph.microsoft.com/v1.0";
  public static final String DELTA = "/delta";
  public static final String GROUPS_BASE_ENDPOINT = GRAPH_BASE_ENDPOINT + "/groups";
  /**
   * $select limits the returned properties to this list. onPremisesSamAccountName,
   * onPremisesDomainName, onPremisesNetBiosName and onPremisesSecurityIdentifier are the ones
   * getOnPremId and addSidGroup read.
   */
  public static final String GROUPS_QUERY_PARAMS = "?$select=id,deletedDateTime,classification," +
      "createdDateTime,description,displayName,expirationDateTime,groupTypes,isAssignableToRole," +
      "mail,mailEnabled,mailNickname,membershipRule,membershipRuleProcessingState,onPremisesDomainName," +
      "onPremisesLastSyncDateTime,onPremisesNetBiosName,onPremisesSamAccountName," +
      "onPremisesSecurityIdentifier,onPremisesSyncEnabled," +
      "preferredDataLocation,preferredLanguage,proxyAddresses," +
      "renewedDateTime,resourceBehaviorOptions,resourceProvisioningOptions," +
      "securityEnabled,securityIdentifier,theme,visibility,onPremisesProvisioningErrors";
  /**
   * First request of a full group crawl, used only when no delta-link job-state record exists for
   * groups.
   */
  public static final String GROUP_FULLCRAWL_GET_REQUEST =
      GROUPS_BASE_ENDPOINT + DELTA +
          GROUPS_QUERY_PARAMS;
  public static final String USERS_BASE_ENDPOINT = GRAPH_BASE_ENDPOINT + "/users";

  /**
   * onPremisesNetBiosName is not selected for users, so getOnPremId falls back to the domain name,
   * after any mapping, when it builds a user's on-prem id.
   */
  public static final String USERS_QUERY_PARAMS =
      "?$select=id,deletedDateTime,accountEnabled,ageGroup," +
          "businessPhones,city,createdDateTime," +
          "creationType,companyName," +
          "consentProvidedForMinor,country,department,displayName,employeeId,employeeHireDate," +
          "employeeType,faxNumber,givenName,imAddresses,jobTitle,legalAgeGroupClassification," +
          "mail,mailNickname,mobilePhone,onPremisesDistinguishedName," +
          "officeLocation,onPremisesDomainName,onPremisesImmutableId," +
          "onPremisesLastSyncDateTime,onPremisesSecurityIdentifier," +
          "onPremisesSamAccountName,onPremisesSyncEnabled,onPremisesUserPrincipalName,otherMails," +
          "passwordPolicies,postalCode,preferredDataLocation,preferredLanguage,proxyAddresses," +
          "refreshTokensValidFromDateTime,showInAddressList,signInSessionsValidFromDateTime,state," +
          "streetAddress,surname,usageLocation,userPrincipalName,externalUserState," +
          "externalUserStateChangeDateTime,userType,employeeOrgData,passwordProfile," +
          "assignedLicenses,assignedPlans,identities," +
          "onPremisesExtensionAttributes," +
          "onPremisesProvisioningErrors,provisionedPlans";

  /**
   * First request of a full user crawl, used only when no delta-link job-state record exists for
   * users.
   */
  public static final String USER_FULLCRAWL_GET_REQUEST =
      USERS_BASE_ENDPOINT + DELTA +
          USERS_QUERY_PARAMS;
  public static final String MEMBERS_QUERY_PARAMS =
      "?$select=id,userPrincipalName&" +
          "$top=%d";
  /**
   * Has two format slots: the group id, then the page size from groupBatchSize. With a size of 100
   * the query ends in $top=100.
   */
  public static final String MEMBERS_ENDPOINT = GROUPS_BASE_ENDPOINT + "/%s/members" + MEMBERS_QUERY_PARAMS;
  public static final Gson GSON = new Gson();
  public static final String AZURE_OBJECT_DATETIME_FIELD = "azure_object_index_utc_dt";
  public static final String AZURE_OBJECT_BOOLEAN_FIELD = "azure_object_b";
  /**
   * Ids of the job-state records that keep the last delta link for each crawl; the link itself is
   * stored under DELTA_LINK_S.
   */
  public static final String USERS_DELTA_LINK = "users-deltaLink";
  public static final String GROUPS_DELTA_LINK = "groups-deltaLink";
  public static final String DELTA_LINK_S = "delta_link_s";
  public static final String WHEN_CREATED_S = "when_created_s";
  public static final String ODATA_DELTA_LINK = "@odata.deltaLink";
  /**
   * A page with nextLink has more pages after it. A page with deltaLink ends the round, and that
   * link is the URL the next run uses to ask for changes only.
   */
  public static final String ODATA_NEXT_LINK = "@odata.nextLink";
  public static final String VALUE = "value";
  private final LdapExporter ldapExporter;
  private final String tenantId;
  private final String clientId;
  private final String clientSecret;
  private final SolrClient solrClient;
  private final String solrCollection;
  private final String datasourceId;
  private final int commitAfterMs;
  private final String proxyUrl;
  private final String proxyUsername;
  private final String proxyPassword;
  private final boolean ignoreSsl;
  private final LdapAclsConfig ldapAclsConfig;
  /**
   * Cached bearer token and its local expiry, read and written only inside the synchronized
   * getToken.
   */
  private String token;
  private Instant tokenExpiresOn;
  /**
   * Shared buffer filled by the add* methods for both users and groups and emptied by submitBatch.
   * The page consumers run inside index, one page at a time.
   */
  private final Collection<SolrInputDocument> batch = Lists.newArrayList();
  /**
   * Maps a lowercased on-premises domain name to a lowercased replacement. It is filled once in
   * the constructor and read by getOnPremId.
   */
  private final Map<String, String> onPremisesDomainMappings = Maps.newHashMap();
  /**
   * Shared by token, page and member calls. It retries any exception up to 5 times, so 6 attempts,
   * with delays that start at 2 s and double up to a 300 s cap, e.g. 2, 4, 8, 16, 32 s.
   */
  private final RetryPolicy retryPolicy = new RetryPolicy()
          .withMaxRetries(5)
          .retryOn(IOException.class)
          .retryOn(Exception.class)
          .withBackoff(2, 300, TimeUnit.SECONDS);
  /**
   * True when the LDAP settings have no user principal. Only then are the extra UPN, on-prem, mail
   * and SID documents indexed.
   */
  private final boolean isAzureOnly;

  /**
   * Reads the ACL config and LDAP settings through ldapExporter, so it must already hold them;
   * nothing is fetched from the network here.
   */
  public AzureActiveDirectorySolrIndexer(LdapExporter ldapExporter,
                                         SolrClient solrClient,
                                         String tenantId, String clientId, String clientSecret,
                                         String solrCollection, int commitAfterMs,
                                         String datasourceId, String proxyUrl, boolean ignoreSsl,
                                         String proxyUsername, String proxyPassword) {
    this.ldapExporter = ldapExporter;
    this.tenantId = tenantId;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.solrCollection = solrCollection;
    this.commitAfterMs = commitAfterMs;
    this.datasourceId = datasourceId;
    this.proxyUrl = proxyUrl;
    this.ignoreSsl = ignoreSsl;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    this.ldapAclsConfig = ldapExporter.getLdapExportMain().getLdapAclsConfig();
    // A blank principal means no on-prem LDAP login is configured, which is the case in which the
    // Azure-side identity documents are written.
    this.isAzureOnly = StringUtils.isBlank(ldapExporter.getLdapConfig().activeDirectoryLdapSettings.userPrincipal());
    this.solrClient = solrClient;

    // Add the domain mappings to a map if there are any
    Set<OnPremisesDomainMapping> onPremisesDomainMappings = ldapAclsConfig.properties().azureProperties().onPremisesDomainMappings();
    // Keys and values are lowercased because getOnPremId lowercases the domain name before looking
    // it up. A null or empty set leaves the map empty, and no domain is rewritten.
    if (onPremisesDomainMappings != null && !onPremisesDomainMappings.isEmpty()) {
      onPremisesDomainMappings.forEach(onPremisesDomainMapping ->
          this.onPremisesDomainMappings.put(
              StringUtils.lowerCase(onPremisesDomainMapping.onPremisesDomainName()),
              StringUtils.lowerCase(onPremisesDomainMapping.mapToDomainName())));
    }
  }

  /**
   * Synchronized so concurrent callers share one cached token. A token is reused until
   * bearerTokenExpiryMs has passed since it was fetched, counted on the local clock rather than
   * from any expiry in the login reply.
   */
  private synchronized String getToken(CloseableHttpClient client) throws IOException {
    // All three must hold; a missing token or a cached one past its local expiry triggers a new
    // login.
    if (token != null && tokenExpiresOn != null && Instant.now().isBefore(tokenExpiresOn)) {
      return token;
    }

    // Login with app credentials to get bearer token
    HttpPost httpPost = new HttpPost(String.format(LOGIN_ENDPOINT_FMT, tenantId));

    List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("client_id", clientId));
    params.add(new BasicNameValuePair("client_secret", clientSecret));
    params.add(new BasicNameValuePair("scope", GRAPH_MICROSOFT_COM_DEFAULT));
    params.add(new BasicNameValuePair("grant_type", CLIENT_CREDENTIALS));
    httpPost.setEntity(new UrlEncodedFormEntity(params));
    AtomicInteger retryCount = new AtomicInteger(0);
    // Each non-200 reply throws so the policy retries; retryCount only feeds the log message. A
    // body that parses to null is retried too. A body without access_token returns null, which the
    // callers reject as a blank token.
    return Failsafe.with(retryPolicy).get(() -> {
      try (CloseableHttpResponse response = client.execute(httpPost)) {
        if (response.getStatusLine().getStatusCode() != 200) {
          String msg = ("Could not token from login endpoint - responseCode=" +
              response.getStatusLine() +
              ", payload=" +
              IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8) +
              ", retriesSoFar=" + retryCount.get());
          // For a 429 this sleeps for Retry-After before the throw below. The wait happens inside
          // the attempt, and the policy's backoff is added on top.
          msg = handleError(retryCount, response, msg);
          retryCount.incrementAndGet();
          throw new IOException(msg);
        }
        try (InputStreamReader isr = new InputStreamReader(response.getEntity().getContent())) {
          Map res = GSON.fromJson(isr, Map.class);
          if (res != null) {
            this.token = (String) res.get("access_token");
            // Token expiry is configured in milliseconds
            this.tokenExpiresOn = Instant.now()
                .plus(ldapAclsConfig.properties().azureProperties().bearerTokenExpiryMs(),
                    ChronoUnit.MILLIS);
            return token;
          }
        }
        throw new IOException("Could not find access token in microsoft login response");
      }
    });
  }

  private String getUsersFromMsGraphApi(CloseableHttpClient httpClient,
                                        Consumer<List<Map>> userBatchConsumer) throws IOException {
    Map<String, Object> record = JobStateUtil.getJobStateRecord(solrClient, RetryPolicyUtil.RETRY_POLICY, datasourceId, USERS_DELTA_LINK);
    String requestUrl = USER_FULLCRAWL_GET_REQUEST;
    // A record without delta_link_s gives a null URL, and the loop below then does not run.
    if (record != null) {
      requestUrl = (String) record.get(DELTA_LINK_S);
      logger.info("User delta link found: {}", requestUrl);
    }
    AtomicReference<String> nextOdataLink = new AtomicReference<>(requestUrl);
    AtomicReference<String> deltaLink = new AtomicReference<>();
    while (StringUtils.isNotBlank(nextOdataLink.get())) {
      HttpGet httpGet = new HttpGet(nextOdataLink.get());
      // Read on each page, so a token that expired during a long crawl is renewed. It is read once
      // per page, so retries of the same page reuse it.
      String token = getToken(httpClient);
      if (StringUtils.isBlank(token)) {
        throw new IOException("Empty token came from the login endpoint");
      }
      httpGet.setHeader("Authorization", "Bearer " + token);
      AtomicInteger retryCount = new AtomicInteger(0);
      // Any exception inside, including one thrown by the consumer, makes the policy request the
      // same page again. A consumer can therefore see a page's objects more than once.
      Failsafe.with(retryPolicy).run(() -> {
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
          if (response.getStatusLine().getStatusCode() != 200) {
            String msg = ("Could not get users from /users endpoint - responseCode=" +
                response.getStatusLine() +
                ", payload=" +
                IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
                + ", retriesSoFar=" + retryCount.get());
            msg = handleError(retryCount, response, msg);
            retryCount.incrementAndGet();
            throw new IOException(msg);
          }
          try (InputStreamReader isr = new InputStreamReader(response.getEntity().getContent())) {
            Map mapRes = GSON.fromJson(isr, Map.class);
            List<Map> nextBatch = (List<Map>) mapRes.get(VALUE);
            // Called before the links are checked, so the objects on the final page of a round are
            // indexed too.
            userBatchConsumer.accept(nextBatch);
            // Clearing nextOdataLink ends the loop.
            if (mapRes.containsKey(ODATA_DELTA_LINK)) {
              deltaLink.set((String) mapRes.get(ODATA_DELTA_LINK));
              nextOdataLink.set(null);
              logger.info("Delta link found: {}", deltaLink.get());
            } else {
              // A page with neither link sets null here and ends the loop with no delta link.
              nextOdataLink.set((String) mapRes.get(ODATA_NEXT_LINK));
              logger.info("Received next page of users from ms graph api. usersInPage={}, nextPageUrl={}",
                      nextBatch.size(), nextOdataLink.get());
            }
          }
        }
      });
    }
    // The delta link is saved by index only after the last batch is submitted. A run that fails
    // midway keeps the previous state, so the next run repeats the full crawl or the older delta
    // instead of skipping pages that were never indexed.
    return deltaLink.get();
  }

  /**
   * Uses the same paging and delta-link scheme as getUsersFromMsGraphApi, applied to groups with
   * the groups record and request.
   */
  private String getGroupsFromMsGraphApi(CloseableHttpClient httpClient, Consumer<List<Map>> groupBatchConsumer) throws IOException {
    Map<String, Object> record = JobStateUtil.getJobStateRecord(solrClient, RetryPolicyUtil.RETRY_POLICY, datasourceId, GROUPS_DELTA_LINK);
    String requestUrl = GROUP_FULLCRAWL_GET_REQUEST;
    if (record != null) {
      requestUrl = (String) record.get(DELTA_LINK_S);
      logger.info("Group delta link found: {}", requestUrl);
    }
    AtomicReference<String> nextOdataLink = new AtomicReference<>(requestUrl);
    AtomicReference<String> deltaLink = new AtomicReference<>();
    while (StringUtils.isNotBlank(nextOdataLink.get())) {
      HttpGet httpGet = new HttpGet(nextOdataLink.get());
      String token = getToken(httpClient);
      if (StringUtils.isBlank(token)) {
        throw new IOException("Empty token came from the login endpoint");
      }
      httpGet.setHeader("Authorization", "Bearer " + token);
      AtomicInteger retryCount = new AtomicInteger(0);
      Failsafe.with(retryPolicy).run(() -> {
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
          if (response.getStatusLine().getStatusCode() != 200) {
            String msg = ("Could not get groups from ms graph - responseCode=" +
                response.getStatusLine() +
                ", payload=" +
                IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
                + ", retriesSoFar=" + retryCount.get());
            msg = handleError(retryCount, response, msg);
            retryCount.incrementAndGet();
            throw new IOException(msg);
          }
          try (InputStreamReader isr = new InputStreamReader(response.getEntity().getContent())) {
            Map mapRes = GSON.fromJson(isr, Map.class);
            List<Map> groupsBatch = (List<Map>) mapRes.get(VALUE);
            groupBatchConsumer.accept(groupsBatch);
            if (mapRes.containsKey(ODATA_DELTA_LINK)) {
              deltaLink.set((String) mapRes.get(ODATA_DELTA_LINK));
              nextOdataLink.set(null);
              logger.info("Delta link found: {}", deltaLink.get());
            } else {
              nextOdataLink.set((String) mapRes.get(ODATA_NEXT_LINK));
              logger.info("Received next page of groups from ms graph api. GroupsInThisPage={}, nextPageUrl={}",
                      groupsBatch.size(), nextOdataLink.get());
            }
          }
        }
      });
    }
    return deltaLink.get();
  }

  /**
   * A null link, as after a crawl that ended without one, leaves the stored record as it was.
   * Otherwise the record is overwritten with the link and the local time.
   */
  private void saveDeltaLink(String recordId, String deltaLink) {
    if (deltaLink != null) {
      JobStateUtil.saveJobStateRecord(solrClient, RetryPolicyUtil.RETRY_POLICY, datasourceId, recordId, ImmutableMap.of(DELTA_LINK_S, deltaLink, WHEN_CREATED_S, LocalDateTime.now().toString()));
    }
  }

  /**
   * Does nothing without a Retry-After header, leaving the wait to the policy's backoff.
   */
  private void handle429Error(HttpResponse response) {
    if (response.containsHeader("Retry-After")) {
      // The header value is in seconds and is converted to milliseconds for Thread.sleep. A non-numeric value
      // throws NumberFormatException, which the retry policy also retries. After the sleep, the
      // Failsafe backoff delay still applies.
      long retryAfter = Long.parseLong(response.getFirstHeader("Retry-After").getValue());
      // Counts every 429 that carried the header, across the login, users, groups and members
      // calls.
      long rateLimitErrorsSoFar = ldapExporter.exportStats.inc("rateLimitErrors");
      logger.info("Detected a status code 429 rate limiting error from SharePoint Online. " +
              "Requested that we Retry-After {} s. Sleeping that amount before possibly retrying. " +
              "# 429 errors so far={}", retryAfter, rateLimitErrorsSoFar);
      try {
        Thread.sleep(TimeUnit.SECONDS.toMillis(retryAfter));
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set for code further up; the sleep ends early and the caller
        // still throws for a retry.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Returns the message the caller puts in its IOException. On a 429 it sleeps, then returns a
   * short rate-limit text logged at info level. Any other status is logged at error level with the
   * caller's full message, which includes the reply body.
   */
  private String handleError(AtomicInteger retryCount, CloseableHttpResponse response, String msg) {
    if (response.getStatusLine().getStatusCode() == 429) {
      handle429Error(response);
      msg = "Microsoft graph /groups endpoint returned status code 429 - too many requests - retriesSoFar=" + retryCount.get();
      logger.info(msg);
    } else {
      logger.error(msg);
    }
    return msg;
  }

  private void getGroupMembersFromMsGraphApi(CloseableHttpClient httpClient, String azureGroupId,
                                             Set<String> members) throws IOException {
    AtomicReference<String> nextOdataLink = new AtomicReference<>(String.format(AzureActiveDirectorySolrIndexer.MEMBERS_ENDPOINT,
            azureGroupId, ldapAclsConfig.properties().azureProperties().groupBatchSize()));
    while (StringUtils.isNotBlank(nextOdataLink.get())) {
      HttpGet httpGet = new HttpGet(nextOdataLink.get());
      String token = getToken(httpClient);
      if (StringUtils.isBlank(token)) {
        throw new IOException("Empty token came from the login endpoint");
      }
      AtomicInteger retryCount = new AtomicInteger(0);
      Failsafe.with(retryPolicy).run(() -> {
        // Set inside the lambda so every retry of the page sends the header, using the token read
        // for this page.
        httpGet.setHeader("Authorization", "Bearer " + token);
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
          if (response.getStatusLine().getStatusCode() != 200) {
            String msg = ("Could not get groups from group-members endpoint - responseCode=" +
                    response.getStatusLine() +
                    ", payload=" +
                    IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
                    + ", retriesSoFar=" + retryCount.get());
            msg = handleError(retryCount, response, msg);
            retryCount.incrementAndGet();
            throw new IOException(msg);
          }
          try (InputStreamReader isr = new InputStreamReader(response.getEntity().getContent())) {
            Map mapRes = GSON.fromJson(isr, Map.class);
            List<Map> membersBatch = (List<Map>) mapRes.get(VALUE);
            // members is the inbound set passed in by addAzureGroup, so the UPNs go straight into
            // the group document's inbound_ss.
            for (Map member : membersBatch) {
              String upn = (String) member.get("userPrincipalName");
              members.add(StringUtils.lowerCase(upn));
            }
            // Absent on the last page, which ends the loop.
            nextOdataLink.set((String) mapRes.get(ODATA_NEXT_LINK));
            logger.info("Received next page of group members from ms graph api. AzureGroupId={}, GroupMembersInThisPage={}, nextPageUrl={}",
                azureGroupId, membersBatch.size(), nextOdataLink.get());
          }
        }
      });
    }
  }

  /**
   * Builds the one client used for login and Graph calls in a run; index closes it with
   * try-with-resources.
   */
  private CloseableHttpClient buildClient() {
    HttpClientBuilder builder = HttpClients.custom();
    if (StringUtils.isNotBlank(proxyUrl)) {
      logger.info("Proxy specified, so the http client will go through {} when communicating with MS graph api", proxyUrl);
      // proxyUrl is split as host:port, e.g. "proxyhost:8080" gives host proxyhost and port 8080.
      // A value without a colon, or with a non-numeric port, throws here.
      String proxyHost = proxyUrl.split(":")[0];
      int proxyPort = Integer.parseInt(proxyUrl.split(":")[1]);
      builder.setProxy(new HttpHost(proxyHost, proxyPort));
      // Proxy credentials are set only when both username and password are non-blank; otherwise
      // the proxy is used without authentication.
      if (StringUtils.isNotBlank(proxyUsername) && StringUtils.isNotBlank(proxyPassword)) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
                new AuthScope(proxyHost, proxyPort),
                new UsernamePasswordCredentials(proxyUsername, proxyPassword));
        builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        builder.setDefaultCredentialsProvider(credsProvider);
      }
    }
    PoolingHttpClientConnectionManager manager;
    // With ignoreSsl, https connections accept any certificate chain and skip host-name checks.
    // Plain http keeps its usual socket factory.
    if (ignoreSsl) {
      SSLConnectionSocketFactory sslsf;
      try {
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
        sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
      } catch (Exception e) {
        throw new RuntimeException("Could not set up SSL", e);
      }

      // Both schemes are registered because this registry replaces the default one, which would
      // otherwise supply http.
      manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
              .register("http", PlainConnectionSocketFactory.getSocketFactory())
              .register("https", sslsf)
              .build());
    } else {
      manager = new PoolingHttpClientConnectionManager();
    }
    // Allows up to 1000 connections per route and 5000 in total; the timeouts below come from
    // azureProperties.
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(5000);
    builder.setConnectionManager(manager)
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectionRequestTimeout(ldapAclsConfig.properties().azureProperties().httpConnectionRequestTimeout())
                    .setConnectTimeout(ldapAclsConfig.properties().azureProperties().httpConnectTimeout())
                    .setSocketTimeout(ldapAclsConfig.properties().azureProperties().httpSocketTimeout())
                    .build()
            );
    return builder.build();
  }

  public void index() {
    try(CloseableHttpClient httpClient = buildClient()) {
      // Every document written in this run carries this value in _lw_batch_id_s.
      String currentBatchId = UUID.randomUUID().toString();
      // Index users first, then groups
      String usersDeltaLink = getUsersFromMsGraphApi(httpClient, userBatch -> indexUserBatch(currentBatchId, userBatch));

      // The client is passed to the group consumer because each group needs its own members calls.
      String groupsDeltaLink = getGroupsFromMsGraphApi(httpClient, groupBatch -> indexGroupBatch(httpClient, currentBatchId, groupBatch));

      // Submit the last batch, save the delta links and commit
      submitBatch(batch);
      // Runs only after the final submitBatch succeeded, so a stored delta link never points past
      // documents that were not sent.
      saveDeltaLink(USERS_DELTA_LINK, usersDeltaLink);
      saveDeltaLink(GROUPS_DELTA_LINK, groupsDeltaLink);
      UpdateRequest ur = new UpdateRequest();
      // A hard commit that waits for flush and a new searcher, so the data is searchable when
      // index returns. The commitMessage parameter tags it as the end of the run.
      ur.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
      ur.setParam("commitMessage", "AZURE_AD_INDEXER_FINISHED");
      ur.process(solrClient, solrCollection);

    } catch (Exception ex) {
      // Any failure is rethrown unchecked, and no delta link is saved.
      logger.error("Failed to index azure AD groups", ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Deleted entries are removed from Solr and skipped. Every other user gets an AZURE_USER
   * document, plus UPN, on-prem and mail documents when isAzureOnly. Solr exceptions are rethrown
   * unchecked, and the page retry in getUsersFromMsGraphApi then repeats the page.
   */
  private void indexUserBatch(String currentBatchId, List<Map> userBatch) {
    try {
      for (Map user: userBatch) {
        // Deleted users get none of the documents below.
        if (handleDeleteEvent(user, "user")) continue;
        String id = (String) user.get("id");
        logger.info("Indexing azure user. Count={}. User={}",
                ldapExporter.getExportStats().inc("azureUsersIndexed"), user);
        addAzureUser(currentBatchId, user, id);

        // The size check sits inside this branch. When isAzureOnly is false, user documents wait
        // in batch until a group-page flush or the final flush in index.
        if (this.isAzureOnly) {
          addUpnUser(currentBatchId, user, id);
          addOnPremUser(currentBatchId, user, id);
          addUserMail(currentBatchId, user, id);
          if (batch.size() >= SOLR_UPDATE_BATCH_SIZE) {
            submitBatch(batch);
          }
        }
      }
    } catch (IOException | SolrServerException e) {
      throw new RuntimeException("Could not index batch of groups", e);
    }
  }

  /**
   * Indexes an object keyed by the user's UPN.
   *  The inbound field contains:
   *  - the upn and
   *  - the azure user id
   *  The outbound field contains:
   *  - the upn and
   *  - the on-prem id of that user, if there is one
   * @param currentBatchId the current batch id
   * @param user the user returned by the MS Graph API
   * @param id the azure user id
   */
  private void addUpnUser(String currentBatchId, Map user, String id) {
    SolrInputDocument doc = newSolrInputDoc(user);
    // Users with a blank UPN get no UPN document.
    if (StringUtils.isNotBlank((String) user.get("userPrincipalName"))) {
      String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
      String onPremId = getOnPremId(user);
      String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
      // Indexing an object for each user_principal to allow connection to on-prem user
      SolrIndexerUtil.setField(doc, "id", upn);
      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_USER_UPN.toString());
      doc.setField("_lw_batch_id_s", currentBatchId);
      if (StringUtils.isNotBlank((String) user.get("mail"))) {
        SolrIndexerUtil.setField(doc, "mail_s", (String) user.get("mail"));
      }
      if (StringUtils.isNotBlank((String) user.get("displayName"))) {
        doc.setField("displayName_s", user.get("displayName"));
      }
      if (StringUtils.isNotBlank((String) user.get("givenName"))) {
        doc.setField("givenName_s", user.get("givenName"));
      }

      // Add the upn of user and msGraphGroupId to the inbound
      Set<String> inbound = Sets.newHashSet();
      inbound.add(upn);
      inbound.add(msGraphGroupIdLowerCased);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      // Add the initial upn and the on-prem id of the user to point to the on-prem user
      Set<String> outbound = Sets.newHashSet();
      outbound.add(upn);
      // A user without usable on-prem name fields points only to its own UPN.
      if (onPremId != null) {
        outbound.add(onPremId);
      }
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocToBatch(doc, outbound, inbound);
    }
  }

  /**
   * Adds nothing for users whose name fields give no id in getOnPremId. Following outbound_ss from
   * the on-prem id reaches the lowercased Graph id, which is the id of the AZURE_USER document.
   */
  private void addOnPremUser(String currentBatchId, Map user, String id) {
    // Index an object for each on-prem user, keyed by its on-prem id
    String onPremId = getOnPremId(user);
    if (onPremId != null) {
      SolrInputDocument doc = newSolrInputDoc(user);
      String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
      String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
      SolrIndexerUtil.setField(doc, "id", onPremId);
      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_ONPREM_USER.toString());
      doc.setField("_lw_batch_id_s", currentBatchId);

      // Add the on-prem id to the inbound so we can link it with user_principals
      Set<String> inbound = Sets.newHashSet();
      inbound.add(onPremId);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      // Point to the on-prem id and the azure user id
      Set<String> outbound = Sets.newHashSet();
      outbound.add(onPremId);
      outbound.add(msGraphGroupIdLowerCased);
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocToBatch(doc, outbound, inbound);
    }
  }

  /**
   * Users with no mail get nothing. Mail and UPN are compared lowercased, so "JDoe@Dom" and
   * "jdoe@dom" count as equal.
   */
  private void addUserMail(String currentBatchId, Map user, String id) {
    // Index an object for the user's mail, unless it is the same as the UPN
    String mail = StringUtils.lowerCase((String) user.get("mail"));
    String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
    if (mail != null) {
      // An equal mail would give a second document with the same id as the UPN document, which
      // would replace that document in Solr.
      if (mail.equals(upn)) {
        logger.info("Not create azure-user-mail object for {} because the UPN is the same as the mail", upn);
        return;
      }
      SolrInputDocument doc = newSolrInputDoc(user);
      String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
      SolrIndexerUtil.setField(doc, "id", mail);
      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_USER_MAIL.toString());
      doc.setField("_lw_batch_id_s", currentBatchId);

      Set<String> inbound = Sets.newHashSet();
      inbound.add(mail);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      // Point to the mail and the azure user id
      Set<String> outbound = Sets.newHashSet();
      outbound.add(mail);
      outbound.add(msGraphGroupIdLowerCased);
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocToBatch(doc, outbound, inbound);
    }
  }

  /**
   * Records the sizes of the final link sets as counts and appends the document to the shared
   * batch. Nothing is sent until submitBatch runs.
   */
  private void addDocToBatch(SolrInputDocument doc, Set<String> outbound, Set<String> inbound) {
    doc.setField("outbound_count_i", outbound.size());
    doc.setField("inbound_count_i", inbound.size());
    batch.add(doc);
  }

  /**
   * Copies every non-null top-level Graph property except id into a string field named after the
   * key plus _s, so displayName becomes displayName_s. Lists and nested objects are stored as
   * their toString text. Each document is also stamped with the UTC index time and the Azure flag.
   */
  private SolrInputDocument newSolrInputDoc(Map obj) {
    SolrInputDocument doc = new SolrInputDocument();
    for (Object key : obj.keySet()) {
      if (obj.get(key) != null && !"id".equals(key)) {
        // Spaces in a key become underscores, e.g. a key "on prem" is stored as on_prem_s.
        String fieldName = String.valueOf(key).replace(" ", "_");
        doc.setField(fieldName + "_s", obj.get(key).toString());
      }
    }
    // Keeps the Graph id in its original case, while the document ids built by callers use it
    // lowercased.
    SolrIndexerUtil.setField(doc, "original_ms_graph_id_s", (String) obj.get("id"));
    // The time is taken per document, so documents of one run carry slightly different values.
    doc.setField(AZURE_OBJECT_DATETIME_FIELD, SolrUtil.SOLR_DATE_FORMAT.format(OffsetDateTime.ofInstant(Instant.now(), ZoneOffset.UTC)));
    doc.setField(AZURE_OBJECT_BOOLEAN_FIELD, true);
    return doc;
  }

  /**
   * The AZURE_USER document can be reached only by its lowercased Graph id. Its outbound set
   * points to the UPN and the on-prem id when present, which are the ids of the UPN and on-prem
   * documents.
   */
  private void addAzureUser(String currentBatchId, Map user, String id) {
    String upn = StringUtils.lowerCase((String) user.get("userPrincipalName"));
    String onPremId = getOnPremId(user);
    SolrInputDocument doc = newSolrInputDoc(user);
    String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
    SolrIndexerUtil.setField(doc, "id", msGraphGroupIdLowerCased);
    doc.setField("_lw_data_source_s", datasourceId);
    doc.setField("type_s", LdapTypeEnum.AZURE_USER.toString());
    doc.setField("_lw_batch_id_s", currentBatchId);

    Set<String> inbound = Sets.newHashSet();
    inbound.add(msGraphGroupIdLowerCased);
    SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

    // Point to the azure user id, the upn and the on-prem id
    Set<String> outbound = Sets.newHashSet();
    outbound.add(msGraphGroupIdLowerCased);
    if (StringUtils.isNotBlank(upn)) {
      outbound.add(upn);
    }

    if (StringUtils.isNotBlank(onPremId)) {
      outbound.add((onPremId));
    }

    SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

    addDocToBatch(doc, outbound, inbound);
  }


  private void addOnPremGroup(String currentBatchId, Map group) throws IOException, SolrServerException {
    // Only groups with an on-prem id get this document, and its id is the DOMAIN\sam form from
    // getOnPremId.
    if (getOnPremId(group) != null) {
      // This raw Graph id goes into group_id_s below, unlike the lowercased id used by the
      // AZURE_GROUP document.
      String id = (String) group.get("id");

      String onPremId = getOnPremId(group);
      SolrInputDocument doc = newSolrInputDoc(group);
      // Index an object for each on-prem group, keyed by its on-prem id
      SolrIndexerUtil.setField(doc, "id", onPremId);
      // This allows connection to an azure group id
      SolrIndexerUtil.setField(doc, "group_id_s", id);
      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_ONPREM_GROUP.toString());
      doc.setField("_lw_batch_id_s", currentBatchId);

      Set<String> inbound = Sets.newHashSet();
      inbound.add(onPremId);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      Set<String> outbound = Sets.newHashSet();
      outbound.add(onPremId);
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);
      addDocToBatch(doc, outbound, inbound);
    }
  }

  /**
   * Builds the on-prem account key as NAME\sam, lowercased. It needs a sam account name and at
   * least one of the domain or NetBIOS names, else it returns null. NetBIOS wins when set, so the
   * mapping only matters without it: sam JDoe with NetBIOS CORP gives corp\jdoe, and sam jdoe with
   * no NetBIOS and domain dom1 mapped to dom2 gives dom2\jdoe.
   */
  private String getOnPremId(Map userOrGroupObj) {
    String onPremisesSamAccountName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesSamAccountName"));
    String onPremisesDomainName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesDomainName"));
    String onPremisesNetBiosName = StringUtils.lowerCase((String) userOrGroupObj.get("onPremisesNetBiosName"));
    // A sam name with only the domain set passes. A sam name with neither name set gives null, and
    // then no on-prem documents or links are made.
    if (StringUtils.isBlank(onPremisesSamAccountName) || (StringUtils.isBlank(onPremisesDomainName) && StringUtils.isBlank(onPremisesNetBiosName))) {
      return null;
    }

    if (onPremisesDomainMappings.containsKey(onPremisesDomainName)) {
      onPremisesDomainName = onPremisesDomainMappings.get(onPremisesDomainName);
    }
    return StringUtils.defaultIfBlank(onPremisesNetBiosName, onPremisesDomainName) + "\\" + onPremisesSamAccountName;
  }

  /**
   * Skips deletions and adds the AZURE_GROUP document, which makes the member calls. When
   * isAzureOnly it also adds the on-prem and SID documents. The batch is flushed after any group
   * leaves it at 50 or more, e.g. 49 queued plus 3 for one group sends 52.
   */
  private void indexGroupBatch(CloseableHttpClient httpClient, String currentBatchId, List<Map> groupBatch) {
    try {
      for (Map group : groupBatch) {
        if (handleDeleteEvent(group, "group")) continue;

        addAzureGroup(httpClient, solrClient, currentBatchId, group);

        if (this.isAzureOnly) {
          addOnPremGroup(currentBatchId, group);
          // Index an object for each onPremisesSecurityIdentifier
          addSidGroup(currentBatchId, group);
        }

        // Checked after each group, so a page with many groups is sent in several chunks.
        if (batch.size() >= SOLR_UPDATE_BATCH_SIZE) {
          submitBatch(batch);
        }
      }
    } catch (IOException | SolrServerException e) {
      throw new RuntimeException("Could not index batch of groups", e);
    }
  }


  private boolean handleDeleteEvent(Map obj, String type) throws SolrServerException, IOException {
    if (obj.containsKey("@removed")) {
      String groupIdToRemove = (String) obj.get("id");
      logger.info("Received delete {} event: {}", type, obj);
      // The id is escaped so characters with query meaning are matched literally.
      SolrUtil.deleteByQuery(solrClient, solrCollection, "id:" + ClientUtils.escapeQueryChars(groupIdToRemove));
      ldapExporter.getExportStats().inc("azure" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Deleted");
      return true;
    }
    return false;
  }

  /**
   * The document is keyed by the lowercased onPremisesSecurityIdentifier and linked only to
   * itself. onprem_id_s and group_id_s let the SID be traced to the on-prem name and the Graph
   * group. Groups with a blank SID get nothing.
   */
  private void addSidGroup(String currentBatchId, Map group) throws SolrServerException, IOException {
    String onPremSid = StringUtils.lowerCase( (String) group.get(ON_PREMISES_SECURITY_IDENTIFIER));
    if (StringUtils.isNotBlank(onPremSid)) {
      String id = (String) group.get("id");
      String onPremId = getOnPremId(group);
      SolrInputDocument doc = newSolrInputDoc(group);
      SolrIndexerUtil.setField(doc, "id", onPremSid);
      SolrIndexerUtil.setField(doc, "onprem_id_s", onPremId);
      SolrIndexerUtil.setField(doc, "group_id_s", id);
      doc.setField("_lw_data_source_s", datasourceId);
      doc.setField("type_s", LdapTypeEnum.AZURE_ONPREM_GROUP_SID.toString());
      doc.setField("_lw_batch_id_s", currentBatchId);

      Set<String> inbound = Sets.newHashSet();
      inbound.add(onPremSid);
      SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

      Set<String> outbound = Sets.newHashSet();
      outbound.add(onPremSid);
      SolrIndexerUtil.setField(doc, "outbound_ss", outbound);

      addDocToBatch(doc, outbound, inbound);
    }
  }

  /**
   * The AZURE_GROUP document can be reached by its lowercased Graph id, SID, UPN and on-prem id,
   * and by each member's UPN, which the members call adds. outbound holds the same ids without the
   * members. A UPN document, whose outbound holds its UPN, thus links to every group that lists
   * that user.
   */
  private void addAzureGroup(CloseableHttpClient httpClient, SolrClient solrClient, String currentBatchId, Map group) throws IOException, SolrServerException {
    String id = (String) group.get("id");
    String onPremSid = (String) group.get(ON_PREMISES_SECURITY_IDENTIFIER);
    String upn = StringUtils.lowerCase( (String) group.get("userPrincipalName"));
    String onPremId = getOnPremId(group);

    logger.info("Indexing azure AD group. Count={}. Group={}",
            ldapExporter.getExportStats().inc("azureGroupsIndexed"), group);

    SolrInputDocument doc = newSolrInputDoc(group);

    String msGraphGroupIdLowerCased = StringUtils.lowerCase(id);
    SolrIndexerUtil.setField(doc, "id", msGraphGroupIdLowerCased);
    doc.setField("_lw_data_source_s", datasourceId);
    doc.setField("type_s", LdapTypeEnum.AZURE_GROUP.toString());
    doc.setField("_lw_batch_id_s", currentBatchId);

    Set<String> inbound = Sets.newHashSet();
    inbound.add(msGraphGroupIdLowerCased);
    Set<String> outbound = Sets.newHashSet();
    outbound.add(msGraphGroupIdLowerCased);
    if (StringUtils.isNotBlank(onPremSid)) {
      // Link to the SID group object
      outbound.add(onPremSid);
      inbound.add(onPremSid);
    }

    if (StringUtils.isNotBlank(upn)) {
      outbound.add(upn);
      inbound.add(upn);
    }

    if (StringUtils.isNotBlank(onPremId)) {
      outbound.add(onPremId);
      inbound.add(onPremId);
    }
    SolrIndexerUtil.setField(doc, "outbound_ss", outbound);
    logger.info("Azure group has > 20 members so must fetch each member with specific rest api call - " +
            "id={}, upn={}, sid={}", msGraphGroupIdLowerCased, upn, onPremSid);
    // The members' UPNs are added to the inbound set
    getGroupMembersFromMsGraphApi(httpClient, msGraphGroupIdLowerCased, inbound);

    // Set only after the members call has added the member UPNs, so inbound_count_i in
    // addDocToBatch includes them.
    SolrIndexerUtil.setField(doc, "inbound_ss", inbound);

    addDocToBatch(doc, outbound, inbound);
  }

  /**
   * Sends with commitWithin commitAfterMs and clears the buffer only after a successful add, so a
   * failed add leaves the documents in the buffer. An empty batch sends nothing.
   */
  private void submitBatch(Collection<SolrInputDocument> batch) throws IOException, SolrServerException {
    if (!batch.isEmpty()) {
      solrClient.add(solrCollection, batch, commitAfterMs);
      batch.clear();
    }
  }

}
