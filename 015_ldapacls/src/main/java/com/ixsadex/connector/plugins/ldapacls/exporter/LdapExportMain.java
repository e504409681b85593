/*
 * Runs one exporter job that reads users and groups from an LDAP or Active Directory server and,
 * optionally, from an Azure AD tenant, then writes them to Solr. Settings live in mutable fields
 * filled through setters, most of them chainable. getLdapConnectionConfig turns those fields into
 * an LDAPConfig, and run() then takes one of three paths: list one user's groups, list one group's
 * groups, or do a full export. A full export uses LdapExporter with the indexer from
 * buildLdapIndexer, and runAzureADIndexer when an Azure client id is set. Afterwards run() records
 * a DONE or ERROR job state and the export stats in Solr, through a Solr client that getSolrClient
 * creates lazily, that every step shares and that close() shuts down.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter;

import com.google.common.base.MoreObjects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;
import com.ixsadex.connector.plugins.ldapacls.LdapComponent;
import com.ixsadex.connector.plugins.ldapacls.LdapObjectIdentifier;
import com.ixsadex.connector.plugins.ldapacls.config.AzureAuthenticationConfig;
import com.ixsadex.connector.plugins.ldapacls.config.LDAPConfig;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.connector.plugins.ldapacls.config.OnPremisesDomainMapping;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADClient;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADDocumentCreator;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADLinkCrawler;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureADSolrHelper;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureActiveDirectorySolrIndexer;
import com.ixsadex.connector.plugins.ldapacls.exporter.azure.AzureAdClientConfig;
import com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.DeleteOperation;
import com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.impl.DeleteStreamProvider;
import com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete.impl.StreamingDeleteOperation;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundLDAPConnectionProvider;
import com.ixsadex.connector.plugins.ldapacls.impl.UnboundidLdapComponent;
import com.ixsadex.fusion.connector.acls.AclDocumentGenerator;
import com.ixsadex.fusion.connector.retry.RetryPolicyUtil;
import com.ixsadex.fusion.connector.solr.SolrUtil;
import com.ixsadex.fusion.connector.state.JobStateUtil;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.io.Console;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries the settings of a single job; run() performs that job, and close() releases
 * the child process and the Solr client the run may have left behind.
 */
public class LdapExportMain implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(LdapExportMain.class);

  private String userPrincipal;
  private String password;
  private String searchUser;
  private String searchGroup;
  private String host;
  /**
   * Default plain LDAP port; it is passed to LDAPConfig unchanged, whether or not ldaps is set.
   */
  private int port = 389;
  /**
   * Port for global catalog lookups, used unless doNotUseGlobalCatalog is true.
   */
  private int globalCatalogPort = 3268;
  /**
   * Stored in negated form; getLdapConnectionConfig inverts this flag and doNotFollowReferrals, so
   * the default false means the global catalog is used and referrals are followed.
   */
  private boolean doNotUseGlobalCatalog = false;
  private boolean doNotFollowReferrals = false;
  private String base;
  private String userBase;
  private String groupBase;
  /**
   * Default filter that matches only objects of class user that carry some sAMAccountName value.
   */
  private String userFilter = "(&(objectclass=user)(sAMAccountName=*))";
  private String groupFilter = "(&(objectclass=group))";
  private String adNetbiosDomain;
  private boolean ldaps = false;
  private String readGroupType = "TOKEN_GROUPS";
  /**
   * Passed to LDAPConfig as is, together with readTimeout; the unit is whatever LDAPConfig
   * expects.
   */
  private int connectTimeout = 500000;
  private int readTimeout = 500000;
  private String datasourceId;
  /**
   * Passed to LdapExporter for the full export; the two search modes do not use it.
   */
  private int numThreads = 5;
  private boolean exportToSolr = false;
  private boolean clean = false;
  private String solrCollection;
  private boolean sameCoreSameField = false;
  /**
   * Handed unchanged to both LDAP indexers and to AzureADSolrHelper, which decide what -1 means.
   */
  private int aclCommitAfter = -1;
  private int retryAttempts = 1;
  private long retryMaxWaitMs = 60000;
  private long retryBackoffDelayMs = 1000;
  private long retryBackoffMaxDelayMs = 150000;
  private double retryBackoffFactor = 2.0;
  /**
   * Both page sizes are checked in run() and must lie in 0..500 inclusive, otherwise the job fails
   * before any LDAP work.
   */
  private int pageSizeFullCrawls = 500;
  private int pageSizeIncrementalCrawls = 500;
  /**
   * Forwarded to whichever indexer buildLdapIndexer creates, including the log-only one.
   */
  private String lastUpdated;
  private boolean skipGroups = false;
  private boolean skipUsers = false;
  private boolean activeDirectory = false;
  private boolean indexSamaccountname = false;
  private boolean indexUpn = false;
  private String azureTenantId;
  private String azureClientId;
  private String azureClientSecret;
  private String azureHttpProxy;
  private String azureHttpProxyUsername;
  private String azureHttpProxyPassword;
  private boolean azureIgnoreSsl;
  private String userIdAttribute;
  private String whenChangedAttribute;
  /**
   * These three lists start empty, but their setters accept null, which is why
   * getLdapConnectionConfig checks each one for null.
   */
  private List<String> additionalAttributes = Lists.newArrayList();
  private List<String> groupMembersAttributes = Lists.newArrayList();
  private List<String> memberofAttributes = Lists.newArrayList();
  private String jobId;
  private String jacocoData;

  // info
  private ExportStats stats;

  //internal
  private List<String> processArgs;
  /**
   * A child process, if one was set; close() kills it forcibly while it is still alive.
   */
  private Process process;
  private Path binaryPath;
  private Path logPath;

  /**
   * Created on first use by getSolrClient and closed in close(); every Solr step of a run goes
   * through this single instance.
   */
  private SolrClient solrClient;

  /**
   * Package-private; the Azure indexer, the HTTP client, the delete step and close() all read
   * their settings from it.
   */
  LdapAclsConfig ldapAclsConfig;

  /**
   * Builds the connection settings from the current fields. The attribute lists are merged into a
   * set, so duplicates collapse: additional [mail, cn] plus memberOf [memberOf, cn] yields three
   * attributes, in no defined order. Blank userId or whenChanged attribute names are not added.
   */
  public LDAPConfig getLdapConnectionConfig() {
    // get all non-null attributes
    Set<String> attrs = Sets.newHashSet();
    if (additionalAttributes != null) {
      attrs.addAll(additionalAttributes);
    }
    if (groupMembersAttributes != null) {
      attrs.addAll(groupMembersAttributes);
    }
    if (memberofAttributes != null) {
      attrs.addAll(memberofAttributes);
    }
    if (StringUtils.isNotBlank(userIdAttribute)) {
      attrs.add(userIdAttribute);
    }
    if (StringUtils.isNotBlank(whenChangedAttribute)) {
      attrs.add(whenChangedAttribute);
    }
    LDAPConfig ldapConfig = new LDAPConfig();
    LDAPConfig.Properties props = new LDAPConfig.Properties();
    // Referral and global-catalog settings are the inverse of the stored "doNot" flags.
    props.setLdapHost(host)
        .setActiveDirectory(activeDirectory)
        .setUserPrincipal(userPrincipal)
        .setPassword(password)
        .setConnectTimeout(connectTimeout)
        .setReadTimeout(readTimeout)
        .setBaseDn(base)
        .setUserBaseDn(userBase)
        .setGroupBaseDn(groupBase)
        .setUserFilter(userFilter)
        .setGroupFilter(groupFilter)
        .setFollowReferrals(!doNotFollowReferrals)
        .setUseGlobalCatalog(!doNotUseGlobalCatalog)
        .setGlobalCatalogPort(globalCatalogPort)
        .setLdapPort(port)
        .setUseLdaps(ldaps)
        .setAdNetbiosDomain(adNetbiosDomain)
        .setAdditionalAttributes(new ArrayList<>(attrs));

    ldapConfig.setActiveDirectoryLdapSettings(props);

    return ldapConfig;
  }

  @Override
  public void run() {

    // Every failure inside this block is caught below and recorded as an ERROR job state, so run()
    // itself does not rethrow it.
    try {
      // The environment variable is only a fallback; a password that was set explicitly always
      // wins.
      if (StringUtils.isBlank(password)) {
        password = System.getenv("LDAP_PWD");
      }

      if (StringUtils.isBlank(azureClientSecret)) {
        azureClientSecret = System.getenv("AZURE_CLIENT_SECRET");
      }

      // Without an Azure client id a password is needed, so ask for it on the console if it is still missing.
      if (StringUtils.isBlank(azureClientId) && StringUtils.isBlank(password)) { // only request stdin pwd if necessary
        // System.console() returns null when the JVM has no interactive console, for example with
        // redirected streams, so a job without a password and without an Azure client id fails
        // here.
        Console console = System.console();
        if (console == null) {
          System.out.println("Couldn't get Console instance");
          throw new RuntimeException("No password was specified. Aborting...");
        }
        // readPassword does not echo the typed characters; the prompt names the configured
        // principal.
        char[] passwordArray = console.readPassword("Enter " + userPrincipal +"'s password:");
        password = new String(passwordArray);
      }

      // Both ends are allowed: 0 and 500 pass, while -1 or 501 throw, and the catch below turns
      // that into an ERROR state.
      if (pageSizeFullCrawls < 0 || pageSizeFullCrawls > 500) {
        throw new RuntimeException("The pageSizeFullCrawls parameter must be [0, 500]");
      }

      if (pageSizeIncrementalCrawls < 0 || pageSizeIncrementalCrawls > 500) {
        throw new RuntimeException("The pageSizeIncrementalCrawls parameter must be [0, 500]");
      }

      // toString masks the password and the Azure client secret, so the configuration can be
      // logged here.
      logger.info("Running LDAP exporter with config: {}", this);

      LDAPConfig ldapConfig = getLdapConnectionConfig();
      // searchUser takes priority over searchGroup; both must have the form DOMAIN\name. Splitting
      // on one backslash turns "CORP\jdoe" into domain "CORP" and name "jdoe"; further parts are
      // ignored, and a value without a backslash fails on index 1.
      if (StringUtils.isNotBlank(searchUser)) {
        // we are only interested in the status of a user
        UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
        // try-with-resources closes the LDAP component even when the lookup throws; open() has to
        // run before any retrieve call.
        try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
          unboundidLdapComponent.open();
          unboundidLdapComponent.retrieveGroupsForUser(LdapObjectIdentifier.createFromDomainSam(searchUser.split("\\\\")[0], searchUser.split("\\\\")[1]), group -> {
            logger.info("  {}", group);
          });
        }
      } else if (StringUtils.isNotBlank(searchGroup)) {
        // Same flow as the user search, but it walks the groups that contain the given group.
        UnboundLDAPConnectionProvider unboundLDAPConnectionProvider = new UnboundLDAPConnectionProvider(ldapConfig);
        try (LdapComponent unboundidLdapComponent = new UnboundidLdapComponent(ldapConfig, unboundLDAPConnectionProvider)) {
          unboundidLdapComponent.open();
          unboundidLdapComponent.retrieveGroupsForLdapGroup(LdapObjectIdentifier.createFromDomainSam(searchGroup.split("\\\\")[0], searchGroup.split("\\\\")[1]), group -> {
            logger.info("  {}", group);
          });
        }
      } else {
        // we are doing a full export
        LdapExporter ldapExporter = new LdapExporter(ldapConfig, numThreads, pageSizeFullCrawls, pageSizeIncrementalCrawls, this);
        // Takes the stats before any indexing starts, so the finally block saves partial counts
        // even when indexing fails.
        stats = ldapExporter.exportStats;
        // With exportToSolr set, a blank solrCollection makes this throw before any data is read.
        LdapIndexer ldapIndexer = buildLdapIndexer(ldapExporter);

        Stopwatch stopwatch = Stopwatch.createStarted();

        // Here there are 3 scenarios:
        //   1. Full LDAP crawl: in this case userPrincipal and azureClientId are both specified
        //   2. Azure only: in this case azureClientId is specified but userPrincipal isn't
        //   3. LDAP only: in this case userPrincipal is specified but azureClientId isn't

        // The LDAP step only runs when userPrincipal is specified (first and third case).
        if (exportToSolr && StringUtils.isNotBlank(userPrincipal)) {

          // This step writes the LDAP users and groups to Solr, unless "skipUsers" or "skipGroups" say otherwise
          ldapIndexer.index(ldapExporter, skipUsers, skipGroups);
        }

        // Runs after the LDAP step, so in the combined case both sources are written in one job,
        // LDAP first.
        if (exportToSolr && StringUtils.isNotBlank(azureClientId)) {
          // This step writes the users and groups of the Azure AD tenant to Solr
          runAzureADIndexer(ldapExporter);
        }

        logger.info("Export took: {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Prints the stats as indented JSON.
        logger.info("Export result: {}", new GsonBuilder().setPrettyPrinting().create().toJson(ldapExporter.exportStats));
      }

      // DONE is saved before the delete step, so an exception from the delete step causes the
      // catch to also save ERROR for the same job.
      JobStateUtil.saveAsyncJobState(getSolrClient(), RetryPolicyUtil.RETRY_POLICY, datasourceId, "exporter", JobStateUtil.State.DONE);

      //run delete operations
      buildDeleteOperation().run(jobId);

    } catch (Exception e) {
      logger.error("Job failing with exception", e);
      // A save of the failure state, using the same retry policy as the DONE save.
      JobStateUtil.saveAsyncJobState(getSolrClient(), RetryPolicyUtil.RETRY_POLICY, datasourceId, "exporter", JobStateUtil.State.ERROR);
    } finally {
      // Runs on success and on failure. In the search modes stats can still be null here unless
      // setStats was called.
      JobStateUtil.saveStats(getSolrClient(), RetryPolicyUtil.RETRY_POLICY, datasourceId, stats);
    }
  }

  /**
   * The HTTP client lives only for this indexing pass. Azure-only mode is chosen when the LDAP
   * config built for this run has no user principal. Any failure is logged and rethrown unchecked,
   * so run() records ERROR.
   */
  private void runAzureADIndexer(LdapExporter ldapExporter) {
    try (CloseableHttpClient httpClient = buildClient(ldapAclsConfig)) {
      AzureActiveDirectorySolrIndexer azureADIndexer = buildAzureADIndexer(httpClient, ldapExporter);
      boolean isAzureOnly = StringUtils.isBlank(ldapExporter.getLdapConfig().activeDirectoryLdapSettings.userPrincipal());
      azureADIndexer.index(isAzureOnly);
    } catch (Exception ex) {
      logger.error("Failed to index azure AD groups", ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Builds a fresh delete operation from the LDAP-ACL config on each call; run() executes it with
   * the current jobId.
   */
  public DeleteOperation buildDeleteOperation() {
    return new StreamingDeleteOperation(ldapAclsConfig, new DeleteStreamProvider(ldapAclsConfig));
  }

  /**
   * Wires the Azure path: client, link crawler, document creator and Solr helper share the
   * exporter's stats object, and all of them write through the shared Solr client. The credentials
   * come from this object's fields; the token expiry and proxy/SSL settings come from
   * ldapAclsConfig.
   */
  public AzureActiveDirectorySolrIndexer buildAzureADIndexer(CloseableHttpClient httpClient, LdapExporter ldapExporter) {
    AzureAdClientConfig azureClientConfig = new AzureAdClientConfig(
        azureTenantId,
        azureClientId,
        azureClientSecret,
        ldapAclsConfig.properties().azureProperties().bearerTokenExpiryMs(),
        5, 2L);
    AzureADClient azureClient = new AzureADClient(httpClient, azureClientConfig, ldapExporter.exportStats);
    AzureADLinkCrawler azureCrawler = new AzureADLinkCrawler(azureClient);
    AzureAuthenticationConfig azureProperties = ldapExporter.getLdapExportMain().getLdapAclsConfig().properties().azureProperties();

    // Both sides of each mapping are lower-cased, so "CORP.Local" mapped to "Corp.Example" is
    // stored as "corp.local" to "corp.example". When two mappings lower-case to the same key, the
    // one met last in the set's iteration wins.
    Map<String, String> onPremisesDomainMapping = Maps.newHashMap();
    Set<OnPremisesDomainMapping> onPremisesDomainMappings = azureProperties.onPremisesDomainMappings();
    if (onPremisesDomainMappings != null && !onPremisesDomainMappings.isEmpty()) {
      onPremisesDomainMappings.forEach(mapping ->
          onPremisesDomainMapping.put(StringUtils.lowerCase(mapping.onPremisesDomainName()), StringUtils.lowerCase(mapping.mapToDomainName())));
    }

    AclDocumentGenerator aclDocumentGenerator = new AclDocumentGenerator(getSolrClient(), solrCollection);
    // Each call produces a new random UUID and a UTC timestamp in Solr's date format, fixed for
    // all documents this creator makes.
    AzureADDocumentCreator documentCreator = new AzureADDocumentCreator(
        jobId,
        datasourceId,
        UUID.randomUUID().toString(),
        SolrUtil.SOLR_DATE_FORMAT.format(OffsetDateTime.ofInstant(Instant.now(), ZoneOffset.UTC)),
        onPremisesDomainMapping,
        aclDocumentGenerator,
        this);
    AzureADSolrHelper solrHelper = new AzureADSolrHelper(getSolrClient(), solrCollection, aclCommitAfter, datasourceId);
    return new AzureActiveDirectorySolrIndexer(ldapExporter.exportStats, azureCrawler,
        azureProperties, documentCreator, solrHelper);
  }

  /**
   * Chooses the LDAP indexer: the Active Directory one, which indexes sAMAccountName and UPN as
   * configured, the generic LDAP one, which uses the configured user-id and when-changed
   * attributes, or a log-only indexer when nothing goes to Solr.
   */
  public LdapIndexer buildLdapIndexer(LdapExporter ldapExporter) {
    LdapIndexer ldapIndexer;
    if (exportToSolr) {
      if (StringUtils.isBlank(solrCollection)) {
        throw new RuntimeException("The solrCollection parameter must be specified");
      }

      if (activeDirectory) {
        ldapIndexer = new ActiveDirectorySolrIndexer(base, getSolrClient(), solrCollection, clean, lastUpdated, datasourceId,
            aclCommitAfter, indexSamaccountname, indexUpn, additionalAttributes,
            groupMembersAttributes, memberofAttributes, ldapExporter.exportStats, jobId);
      } else {
        ldapIndexer = new LdapSolrIndexer(base, getSolrClient(), solrCollection, clean, lastUpdated, datasourceId,
            aclCommitAfter, userIdAttribute, whenChangedAttribute, additionalAttributes,
            groupMembersAttributes, memberofAttributes, ldapExporter.exportStats, jobId);
      }
    } else {
      ldapIndexer = new LdapLogIndexer(lastUpdated);
    }
    return ldapIndexer;
  }

  /**
   * Static so it depends only on the config passed in; the proxy settings are read from the Azure
   * properties, not from this class's proxy fields. The result is a pooled client with the proxy,
   * credentials, TLS handling and timeouts those properties specify.
   */
  public static CloseableHttpClient buildClient(LdapAclsConfig ldapAclsConfig) {
    String azureHttpProxy = ldapAclsConfig.properties().azureProperties().proxyUrl();
    String azureHttpProxyUsername = ldapAclsConfig.properties().azureProperties().proxyUsername();
    String azureHttpProxyPassword = ldapAclsConfig.properties().azureProperties().proxyPassword();
    HttpClientBuilder builder = HttpClients.custom();

    // Proxy settings:
    if (StringUtils.isNotBlank(azureHttpProxy)) {
      logger.info("Proxy specified, so the http client will go through {} when communicating with MS graph api", azureHttpProxy);
      String proxyHost = azureHttpProxy.split(":")[0];
      int proxyPort = Integer.parseInt(azureHttpProxy.split(":")[1]);
      builder.setProxy(new HttpHost(proxyHost, proxyPort));

      // Proxy credentials are only set when both username and password are non-blank, and they
      // apply only to that proxy host and port.
      if (StringUtils.isNotBlank(azureHttpProxyUsername) && StringUtils.isNotBlank(azureHttpProxyPassword)) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
            new AuthScope(proxyHost, proxyPort),
            new UsernamePasswordCredentials(azureHttpProxyUsername, azureHttpProxyPassword));
        builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        builder.setDefaultCredentialsProvider(credsProvider);
      }
    }

    PoolingHttpClientConnectionManager manager;

    // With SSL validation off, the trust strategy accepts any certificate chain and the no-op
    // verifier skips the hostname check. Because a custom registry replaces the defaults, plain
    // http has to be registered again here.
    if (ldapAclsConfig.properties().azureProperties().ignoreSSLValidation()) {
      SSLConnectionSocketFactory sslsf;
      try {
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
        sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
      } catch (Exception e) {
        // Failure to build the TLS context stops client creation; runAzureADIndexer turns this
        // into a failed job.
        throw new RuntimeException("Could not create SSL socket factory", e);
      }

      manager =
          new PoolingHttpClientConnectionManager(RegistryBuilder.create()
              .register("http", PlainConnectionSocketFactory.getSocketFactory())
              .register("https", sslsf)
              .build());
    } else {
      manager = new PoolingHttpClientConnectionManager();
    }

    // Pool limits: at most 1000 connections to one route and 5000 overall.
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(5000);

    // All three timeouts come from the Azure properties and are in milliseconds, as RequestConfig
    // expects.
    builder
        .setConnectionManager(manager)
        .setDefaultRequestConfig(RequestConfig.custom()
            .setConnectionRequestTimeout(ldapAclsConfig.properties().azureProperties().httpConnectionRequestTimeout())
            .setConnectTimeout(ldapAclsConfig.properties().azureProperties().httpConnectTimeout())
            .setSocketTimeout(ldapAclsConfig.properties().azureProperties().httpSocketTimeout())
            .build());
    return builder.build();
  }

  public String getUserPrincipal() {
    return userPrincipal;
  }

  public LdapExportMain setUserPrincipal(String userPrincipal) {
    this.userPrincipal = userPrincipal;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public LdapExportMain setPassword(String password) {
    this.password = password;
    return this;
  }

  public String getSearchUser() {
    return searchUser;
  }

  public LdapExportMain setSearchUser(String searchUser) {
    this.searchUser = searchUser;
    return this;
  }

  public String getSearchGroup() {
    return searchGroup;
  }

  public LdapExportMain setSearchGroup(String searchGroup) {
    this.searchGroup = searchGroup;
    return this;
  }

  public String getHost() {
    return host;
  }

  public LdapExportMain setHost(String host) {
    this.host = host;
    return this;
  }

  public int getPort() {
    return port;
  }

  public LdapExportMain setPort(int port) {
    this.port = port;
    return this;
  }

  public int getGlobalCatalogPort() {
    return globalCatalogPort;
  }

  public LdapExportMain setGlobalCatalogPort(int globalCatalogPort) {
    this.globalCatalogPort = globalCatalogPort;
    return this;
  }

  public boolean isDoNotUseGlobalCatalog() {
    return doNotUseGlobalCatalog;
  }

  public LdapExportMain setDoNotUseGlobalCatalog(boolean doNotUseGlobalCatalog) {
    this.doNotUseGlobalCatalog = doNotUseGlobalCatalog;
    return this;
  }

  public boolean isDoNotFollowReferrals() {
    return doNotFollowReferrals;
  }

  public LdapExportMain setDoNotFollowReferrals(boolean doNotFollowReferrals) {
    this.doNotFollowReferrals = doNotFollowReferrals;
    return this;
  }

  public String getBase() {
    return base;
  }

  public LdapExportMain setBase(String base) {
    this.base = base;
    return this;
  }

  public String getUserBase() {
    return userBase;
  }

  public LdapExportMain setUserBase(String userBase) {
    this.userBase = userBase;
    return this;
  }

  public String getGroupBase() {
    return groupBase;
  }

  public LdapExportMain setGroupBase(String groupBase) {
    this.groupBase = groupBase;
    return this;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public LdapExportMain setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    return this;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public LdapExportMain setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  public int getNumThreads() {
    return numThreads;
  }

  public LdapExportMain setNumThreads(int numThreads) {
    this.numThreads = numThreads;
    return this;
  }

  public boolean isExportToSolr() {
    return exportToSolr;
  }

  public LdapExportMain setExportToSolr(boolean exportToSolr) {
    this.exportToSolr = exportToSolr;
    return this;
  }

  public String getSolrCollection() {
    return solrCollection;
  }

  public LdapExportMain setSolrCollection(String solrCollection) {
    this.solrCollection = solrCollection;
    return this;
  }

  public boolean isSameCoreSameField() {
    return sameCoreSameField;
  }

  public LdapExportMain setSameCoreSameField(boolean sameCoreSameField) {
    this.sameCoreSameField = sameCoreSameField;
    return this;
  }

  /**
   * Alias for isLdaps; both read the same ldaps field.
   */
  public boolean isSsl() {
    return ldaps;
  }

  /**
   * Writes the same field as setLdaps, so whichever of the two is called last decides.
   */
  public LdapExportMain setSsl(boolean ssl) {
    this.ldaps = ssl;
    return this;
  }

  public String getReadGroupType() {
    return readGroupType;
  }

  public LdapExportMain setReadGroupType(String readGroupType) {
    this.readGroupType = readGroupType;
    return this;
  }

  public String getLastUpdated() {
    return lastUpdated;
  }

  public LdapExportMain setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public boolean isSkipGroups() {
    return skipGroups;
  }

  public LdapExportMain setSkipGroups(boolean skipGroups) {
    this.skipGroups = skipGroups;
    return this;
  }

  public boolean isIndexSamaccountname() {
    return indexSamaccountname;
  }

  public LdapExportMain setIndexSamaccountname(boolean indexSamaccountname) {
    this.indexSamaccountname = indexSamaccountname;
    return this;
  }

  public boolean isIndexUpn() {
    return indexUpn;
  }

  public LdapExportMain setIndexUpn(boolean indexUpn) {
    this.indexUpn = indexUpn;
    return this;
  }

  public boolean isActiveDirectory() {
    return activeDirectory;
  }

  /**
   * Unlike most setters, this one returns void and cannot be chained; the same holds for the
   * aclCommitAfter, netbios-domain, user-id, datasource and Azure setters.
   */
  public void setActiveDirectory(boolean activeDirectory) {
    this.activeDirectory = activeDirectory;
  }

  public boolean isSkipUsers() {
    return skipUsers;
  }

  public LdapExportMain setSkipUsers(boolean skipUsers) {
    this.skipUsers = skipUsers;
    return this;
  }

  public String getUserFilter() {
    return userFilter;
  }

  public LdapExportMain setUserFilter(String userFilter) {
    this.userFilter = userFilter;
    return this;
  }

  public String getGroupFilter() {
    return groupFilter;
  }

  public LdapExportMain setGroupFilter(String groupFilter) {
    this.groupFilter = groupFilter;
    return this;
  }

  public int getAclCommitAfter() {
    return aclCommitAfter;
  }

  public void setAclCommitAfter(int aclCommitAfter) {
    this.aclCommitAfter = aclCommitAfter;
  }

  public String getAdNetbiosDomain() {
    return adNetbiosDomain;
  }

  public void setAdNetbiosDomain(String adNetbiosDomain) {
    this.adNetbiosDomain = adNetbiosDomain;
  }

  /**
   * Exposes the class-wide logger.
   */
  public static Logger getLogger() {
    return logger;
  }

  public boolean isLdaps() {
    return ldaps;
  }

  public LdapExportMain setLdaps(boolean ldaps) {
    this.ldaps = ldaps;
    return this;
  }

  public boolean isClean() {
    return clean;
  }

  public LdapExportMain setClean(boolean clean) {
    this.clean = clean;
    return this;
  }

  public List<String> getAdditionalAttributes() {
    return additionalAttributes;
  }

  public LdapExportMain setAdditionalAttributes(List<String> additionalAttributes) {
    this.additionalAttributes = additionalAttributes;
    return this;
  }

  public List<String> getGroupMembersAttributes() {
    return groupMembersAttributes;
  }

  public LdapExportMain setGroupMembersAttributes(List<String> groupMembersAttributes) {
    this.groupMembersAttributes = groupMembersAttributes;
    return this;
  }

  public List<String> getMemberofAttributes() {
    return memberofAttributes;
  }

  public LdapExportMain setMemberofAttributes(List<String> memberofAttributes) {
    this.memberofAttributes = memberofAttributes;
    return this;
  }

  public int getRetryAttempts() {
    return retryAttempts;
  }

  public LdapExportMain setRetryAttempts(int retryAttempts) {
    this.retryAttempts = retryAttempts;
    return this;
  }

  public long getRetryMaxWaitMs() {
    return retryMaxWaitMs;
  }

  public LdapExportMain setRetryMaxWaitMs(long retryMaxWaitMs) {
    this.retryMaxWaitMs = retryMaxWaitMs;
    return this;
  }

  public long getRetryBackoffDelayMs() {
    return retryBackoffDelayMs;
  }

  public LdapExportMain setRetryBackoffDelayMs(long retryBackoffDelayMs) {
    this.retryBackoffDelayMs = retryBackoffDelayMs;
    return this;
  }

  public long getRetryBackoffMaxDelayMs() {
    return retryBackoffMaxDelayMs;
  }

  public LdapExportMain setRetryBackoffMaxDelayMs(long retryBackoffMaxDelayMs) {
    this.retryBackoffMaxDelayMs = retryBackoffMaxDelayMs;
    return this;
  }

  public double getRetryBackoffFactor() {
    return retryBackoffFactor;
  }

  public LdapExportMain setRetryBackoffFactor(double retryBackoffFactor) {
    this.retryBackoffFactor = retryBackoffFactor;
    return this;
  }

  public int getPageSizeFullCrawls() {
    return pageSizeFullCrawls;
  }

  public LdapExportMain setPageSizeFullCrawls(int pageSizeFullCrawls) {
    this.pageSizeFullCrawls = pageSizeFullCrawls;
    return this;
  }

  public int getPageSizeIncrementalCrawls() {
    return pageSizeIncrementalCrawls;
  }

  public LdapExportMain setPageSizeIncrementalCrawls(int pageSizeIncrementalCrawls) {
    this.pageSizeIncrementalCrawls = pageSizeIncrementalCrawls;
    return this;
  }

  public List<String> getProcessArgs() {
    return processArgs;
  }

  public LdapExportMain setProcessArgs(List<String> processArgs) {
    this.processArgs = processArgs;
    return this;
  }

  public Process getProcess() {
    return process;
  }

  public LdapExportMain setProcess(Process process) {
    this.process = process;
    return this;
  }

  public Path getBinaryPath() {
    return binaryPath;
  }

  public LdapExportMain setBinaryPath(Path binaryPath) {
    this.binaryPath = binaryPath;
    return this;
  }

  public String getUserIdAttribute() {
    return userIdAttribute;
  }

  public void setUserIdAttribute(String userIdAttribute) {
    this.userIdAttribute = userIdAttribute;
  }

  public String getDatasourceId() {
    return datasourceId;
  }

  public void setDatasourceId(String datasourceId) {
    this.datasourceId = datasourceId;
  }

  public String getAzureTenantId() {
    return azureTenantId;
  }

  public void setAzureTenantId(String azureTenantId) {
    this.azureTenantId = azureTenantId;
  }

  public String getAzureClientId() {
    return azureClientId;
  }

  public void setAzureClientId(String azureClientId) {
    this.azureClientId = azureClientId;
  }

  public String getAzureClientSecret() {
    return azureClientSecret;
  }

  public void setAzureClientSecret(String azureClientSecret) {
    this.azureClientSecret = azureClientSecret;
  }

  public String getAzureHttpProxy() {
    return azureHttpProxy;
  }

  public void setAzureHttpProxy(String azureHttpProxy) {
    this.azureHttpProxy = azureHttpProxy;
  }

  public boolean isAzureIgnoreSsl() {
    return azureIgnoreSsl;
  }

  public void setAzureIgnoreSsl(boolean azureIgnoreSsl) {
    this.azureIgnoreSsl = azureIgnoreSsl;
  }

  public String getWhenChangedAttribute() {
    return whenChangedAttribute;
  }

  public LdapExportMain setWhenChangedAttribute(String whenChangedAttribute) {
    this.whenChangedAttribute = whenChangedAttribute;
    return this;
  }

  public String getAzureHttpProxyUsername() {
    return azureHttpProxyUsername;
  }

  public LdapExportMain setAzureHttpProxyUsername(String azureHttpProxyUsername) {
    this.azureHttpProxyUsername = azureHttpProxyUsername;
    return this;
  }

  public String getAzureHttpProxyPassword() {
    return azureHttpProxyPassword;
  }

  public LdapExportMain setAzureHttpProxyPassword(String azureHttpProxyPassword) {
    this.azureHttpProxyPassword = azureHttpProxyPassword;
    return this;
  }

  /**
   * Kills a still-running child process first. It then clears the transient job-state records for
   * the config id before closing the Solr client, which needs ldapAclsConfig to be set whenever a
   * client was created. The field is not reset, so a later getSolrClient returns the closed
   * client.
   */
  public void close() throws Exception {
    if (process != null && process.isAlive()) {
      process.destroyForcibly();
    }
    if (solrClient != null) {
      JobStateUtil.clearTransientJobStateRecords(solrClient, ldapAclsConfig.id());
      solrClient.close();
    }
  }

  /**
   * The password and the Azure client secret are masked; the proxy username and password are not
   * part of the output.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("userPrincipal", userPrincipal)
        .add("password", "xx-Redacted-xx")
        .add("searchUser", searchUser)
        .add("searchGroup", searchGroup)
        .add("host", host)
        .add("port", port)
        .add("globalCatalogPort", globalCatalogPort)
        .add("doNotUseGlobalCatalog", doNotUseGlobalCatalog)
        .add("doNotFollowReferrals", doNotFollowReferrals)
        .add("base", base)
        .add("userBase", userBase)
        .add("groupBase", groupBase)
        .add("userFilter", userFilter)
        .add("groupFilter", groupFilter)
        .add("ldaps", ldaps)
        .add("readGroupType", readGroupType)
        .add("connectTimeout", connectTimeout)
        .add("readTimeout", readTimeout)
        .add("datasourceId", datasourceId)
        .add("numThreads", numThreads)
        .add("exportToSolr", exportToSolr)
        .add("clean", clean)
        .add("solrCollection", solrCollection)
        .add("lastUpdated", lastUpdated)
        .add("skipGroups", skipGroups)
        .add("skipUsers", skipUsers)
        .add("activeDirectory", activeDirectory)
        .add("azureTenantId", azureTenantId)
        .add("azureClientId", azureClientId)
        .add("azureClientSecret", "xx-Redacted-xx")
        .add("azureHttpProxy", azureHttpProxy)
        .add("azureIgnoreSsl", azureIgnoreSsl)
        .add("adNetbiosDomain", adNetbiosDomain)
        .add("indexSamaccountname", indexSamaccountname)
        .add("indexUpn", indexUpn)
        .add("aclCommitAfter", aclCommitAfter)
        .add("userIdAttribute", userIdAttribute)
        .add("additionalAttributes", additionalAttributes)
        .add("groupMembersAttributes", groupMembersAttributes)
        .add("memberofAttributes", memberofAttributes)
        .add("processArgs", processArgs)
        .add("process", process)
        .add("binaryPath", binaryPath)
        .add("pageSizeIncrementalCrawls", pageSizeIncrementalCrawls)
        .add("pageSizeFullCrawls", pageSizeFullCrawls)
        .add("retryBackoffFactor", retryBackoffFactor)
        .add("retryBackoffMaxDelayMs", retryBackoffMaxDelayMs)
        .add("retryBackoffDelayMs", retryBackoffDelayMs)
        .add("retryAttempts", retryAttempts)
        .add("whenChangedAttribute", whenChangedAttribute)
        .toString();
  }

  public ExportStats getStats() {
    return stats;
  }

  public LdapExportMain setStats(ExportStats stats) {
    this.stats = stats;
    return this;
  }

  public void setLdapAclsConfig(LdapAclsConfig ldapAclsConfig) {
    this.ldapAclsConfig = ldapAclsConfig;
  }

  public LdapAclsConfig getLdapAclsConfig() {
    return ldapAclsConfig;
  }

  /**
   * Because the method is synchronized, concurrent callers get one client per instance instead of
   * creating several.
   */
  public synchronized SolrClient getSolrClient() {
    // lazy solrClient initialization isn't thread safe on its own
    if (solrClient == null) {
        solrClient = SolrUtil.createSolrClient();
    }
    return solrClient;
  }

  /**
   * The job id is passed to the Solr indexers and the Azure document creator, and run() uses it
   * when it runs the delete step.
   */
  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
}
