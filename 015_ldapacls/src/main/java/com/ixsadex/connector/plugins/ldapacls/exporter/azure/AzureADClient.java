/*
 * Reads Microsoft Graph URLs with an app-only bearer token, which it gets by a client-credentials
 * POST to the login endpoint and caches until a locally computed expiry. fetchUrl gets the token
 * first, then runs the GET under the same retry policy that the token request uses. Non-200
 * responses go through handleError, which on 429 sleeps for Retry-After before the exception
 * triggers the next retry. Each JSON page comes back as an AzureADResult holding value, nextLink
 * and deltaLink, which the caller follows to page. buildClient makes the pooled HTTP client, with
 * proxy, SSL and timeout settings, for the injected constructor.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.ldapacls.config.AzureAuthenticationConfig;
import com.ixsadex.connector.plugins.ldapacls.config.LdapAclsConfig;
import com.ixsadex.fusion.connector.stats.ExportStats;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureADClient {

  private static final Logger logger = LoggerFactory.getLogger(AzureADClient.class);

  // this will be formatted with 1 string parameter which is the tenantId
  public static final String LOGIN_ENDPOINT_FMT = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";

  public static final String GRAPH_MICROSOFT_COM_DEFAULT = "https://graph.microsoft.com/.default";

  public static final String CLIENT_CREDENTIALS = "client_credentials";

  /**
   * One shared Gson instance; Gson can be used from several threads at once.
   */
  public static final Gson GSON = new Gson();

  /**
   * JSON keys read from each Graph response page.
   */
  public static final String ODATA_DELTA_LINK = "@odata.deltaLink";
  public static final String ODATA_NEXT_LINK = "@odata.nextLink";
  public static final String VALUE = "value";

  private final CloseableHttpClient httpClient;
  private final AzureAdClientConfig config;
  private final RetryPolicy retryPolicy;
  private final ExportStats exportStats;

  /**
   * The cached token and its expiry; both are read and written only inside the synchronized
   * getToken.
   */
  private String token;
  private Instant tokenExpiresOn;
  // LOGIN_ENDPOINT_FMT, or the same path under the configured login URL
  private String loginEndpointFmt = LOGIN_ENDPOINT_FMT;

  /**
   * The client the connector's injector builds from the azureProperties settings (proxy, SSL,
   * timeouts, token lifetime), with 5 retries 2 s apart at first, as the exporter built it.
   */
  @Inject
  public AzureADClient(LdapAclsConfig ldapAclsConfig) {
    this(buildClient(ldapAclsConfig), new AzureAdClientConfig(
        ldapAclsConfig.properties().azureProperties().tenantId(),
        ldapAclsConfig.properties().azureProperties().clientId(),
        ldapAclsConfig.properties().azureProperties().clientSecret(),
        ldapAclsConfig.properties().azureProperties().bearerTokenExpiryMs(),
        5, 2L), new ExportStats());
    this.loginEndpointFmt = StringUtils.removeEnd(ldapAclsConfig.properties().azureProperties().loginUrl(), "/")
        + "/%s/oauth2/v2.0/token";
  }

  /**
   * Built this way, the client keeps the default LOGIN_ENDPOINT_FMT.
   */
  public AzureADClient(CloseableHttpClient httpClient, AzureAdClientConfig config, ExportStats exportStats) {
    this.httpClient = httpClient;
    this.config = config;
    this.exportStats = exportStats;

    // Since Exception is retried, any failure in an attempt is retried, up to getMaxRetries()
    // times after the first try.
    retryPolicy =
        new RetryPolicy()
            .withMaxRetries(config.getMaxRetries())
            .retryOn(IOException.class)
            .retryOn(Exception.class);

    if (config.getRetryDelayS() > 0) {
      // Delays grow from the configured delay, doubling up to 300 s, e.g. 2, 4, 8, 16, 32 s for 5
      // retries; with a delay of 0 no backoff is set and retries follow at once.
      retryPolicy.withBackoff(config.getRetryDelayS(), 300, TimeUnit.SECONDS);
    }
  }

  // Fetches a URL from MS Graph
  public AzureADResult fetchUrl(String url) throws IOException {
    HttpGet httpGet = new HttpGet(url);

    // The token is fetched once, before the retries, so every retry of this GET sends the same
    // token.
    String token = getToken(httpClient);
    if (StringUtils.isBlank(token)) {
      throw new IOException("Empty token came from the login endpoint");
    }

    httpGet.setHeader("Authorization", "Bearer " + token);

    // The counter only feeds log and exception messages; it is bumped before each throw.
    AtomicInteger retryCount = new AtomicInteger(-1);
    // Created outside the lambda so the attempt that succeeds can fill it in.
    AzureADResult result = new AzureADResult();
    Failsafe.with(retryPolicy).run(() -> {
      try (CloseableHttpResponse response = httpClient.execute(httpGet)) {

        // Any status other than 200, including other 2xx codes, counts as a failed attempt.
        if (response.getStatusLine().getStatusCode() != 200) {
          String msg =
              "Could not get data from url " +
                  url +
                  " - responseCode=" +
                  response.getStatusLine() +
                  ", payload=" +
                  IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8) +
                  ", retriesSoFar=" +
                  retryCount.get();

          // On 429 this call may sleep for Retry-After, and the backoff delay is added on top.
          msg = handleError(retryCount, response, msg);

          retryCount.incrementAndGet();
          throw new IOException(msg);
        }

        // No charset is given, so the reader uses the platform default charset.
        try (InputStreamReader isr = new InputStreamReader(response.getEntity().getContent())) {

          // Keys missing from the JSON leave the matching field null; for example, the last page
          // has no nextLink. An empty body makes Gson return null, so the next line throws and the
          // attempt is retried.
          Map mapRes = GSON.fromJson(isr, Map.class);

          result.value = (List) mapRes.get(VALUE);
          result.nextLink = (String) mapRes.get(ODATA_NEXT_LINK);
          result.deltaLink = (String) mapRes.get(ODATA_DELTA_LINK);
        }
      }
    });

    return result;
  }

  // if a token is available from cache and it has not expired, then return that. If not, get a new one
  private synchronized String getToken(CloseableHttpClient client) throws IOException {

    // return the cached token since it hasn't expired yet
    if (token != null && tokenExpiresOn != null && Instant.now().isBefore(tokenExpiresOn)) {
      return token;
    }

    HttpPost httpPost = new HttpPost(String.format(loginEndpointFmt, config.getTenantId()));

    List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("client_id", config.getClientId()));
    params.add(new BasicNameValuePair("client_secret", config.getClientSecret()));
    params.add(new BasicNameValuePair("scope", GRAPH_MICROSOFT_COM_DEFAULT));
    params.add(new BasicNameValuePair("grant_type", CLIENT_CREDENTIALS));
    httpPost.setEntity(new UrlEncodedFormEntity(params));

    AtomicInteger retryCount = new AtomicInteger(0);
    return Failsafe.with(retryPolicy).get(() -> {
      try (CloseableHttpResponse response = client.execute(httpPost)) {
        // Non 200 response
        if (response.getStatusLine().getStatusCode() != 200) {
          String msg =
              "Could not token from login endpoint - responseCode=" +
                  response.getStatusLine() +
                  ", payload=" +
                  IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8) +
                  ", retriesSoFar=" +
                  retryCount.get();
          msg = handleError(retryCount, response, msg);

          retryCount.incrementAndGet();
          throw new IOException(msg);
        }

        try (InputStreamReader isr = new InputStreamReader(response.getEntity().getContent())) {
          // A response without access_token stores and returns null, which fetchUrl rejects; the
          // cache check also ignores a null token on the next call.
          Map res = GSON.fromJson(isr, Map.class);

          if (res != null) {
            token = (String) res.get("access_token");
            tokenExpiresOn = Instant.now().plus(config.getBearerTokenExpiryMs(), ChronoUnit.MILLIS);
            return token;
          }

          // Reached when the body parses to null, for example when it is empty; the retry policy
          // retries this too.
          throw new IOException("Could not find access token in microsoft login response");
        }
      }
    });
  }

  /**
   * Without a Retry-After header it neither sleeps nor counts, and only the backoff delays the
   * retry; e.g. "Retry-After: 10" sleeps 10000 ms.
   */
  private void handle429Error(HttpResponse response) {
    if (response.containsHeader("Retry-After")) {
      // The header value is in seconds. A non-numeric Retry-After throws NumberFormatException,
      // which the retry policy also retries.
      long retryAfter = Long.parseLong(response.getFirstHeader("Retry-After").getValue());
      long rateLimitErrorsSoFar = exportStats.inc("rateLimitErrors");
      logger.info(
          "Detected a status code 429 rate limiting error from SharePoint Online. Requested that we Retry-After {} s. Sleeping that amount before possibly retrying. # 429 errors so far={}",
          retryAfter,
          rateLimitErrorsSoFar);

      try {
        Thread.sleep(TimeUnit.SECONDS.toMillis(retryAfter));
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns early, so the caller still throws and the retry
        // policy decides what follows.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * For 429 the message becomes a fixed text logged at info; for other codes the given message is
   * logged at error. Either way it is returned for the caller's exception.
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

  /**
   * The HTTP client of the Azure settings: through the proxy (host:port, with credentials when both
   * are given), trusting any certificate when ignoreSSLValidation is set, with the configured
   * timeouts.
   */
  static CloseableHttpClient buildClient(LdapAclsConfig ldapAclsConfig) {
    AzureAuthenticationConfig azureProperties = ldapAclsConfig.properties().azureProperties();
    String azureHttpProxy = azureProperties.proxyUrl();
    HttpClientBuilder builder = HttpClients.custom();

    if (StringUtils.isNotBlank(azureHttpProxy)) {
      logger.info("Proxy specified, so the http client will go through {} when communicating with MS graph api", azureHttpProxy);
      // Expects the proxy as host:port, e.g. "myproxy:3128" gives host myproxy and port 3128;
      // without a port part this throws.
      String proxyHost = azureHttpProxy.split(":")[0];
      int proxyPort = Integer.parseInt(azureHttpProxy.split(":")[1]);
      builder.setProxy(new HttpHost(proxyHost, proxyPort));
      // Proxy credentials are set only when both username and password are non-blank, scoped to
      // that proxy host and port.
      if (StringUtils.isNotBlank(azureProperties.proxyUsername()) && StringUtils.isNotBlank(azureProperties.proxyPassword())) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
            new UsernamePasswordCredentials(azureProperties.proxyUsername(), azureProperties.proxyPassword()));
        builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        builder.setDefaultCredentialsProvider(credsProvider);
      }
    }

    PoolingHttpClientConnectionManager manager;
    if (Boolean.TRUE.equals(azureProperties.ignoreSSLValidation())) {
      SSLConnectionSocketFactory sslsf;
      try {
        // Trusts every certificate chain and skips host name checks, and applies to https
        // connections only.
        sslsf = new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build(),
            NoopHostnameVerifier.INSTANCE);
      } catch (Exception e) {
        throw new RuntimeException("Could not create SSL socket factory", e);
      }
      manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", PlainConnectionSocketFactory.getSocketFactory())
          .register("https", sslsf)
          .build());
    } else {
      manager = new PoolingHttpClientConnectionManager();
    }
    // Up to 1000 connections per route and 5000 in total in the pool.
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(5000);

    return builder
        .setConnectionManager(manager)
        .setDefaultRequestConfig(RequestConfig.custom()
            .setConnectionRequestTimeout(azureProperties.httpConnectionRequestTimeout())
            .setConnectTimeout(azureProperties.httpConnectTimeout())
            .setSocketTimeout(azureProperties.httpSocketTimeout())
            .build())
        .build();
  }
}
