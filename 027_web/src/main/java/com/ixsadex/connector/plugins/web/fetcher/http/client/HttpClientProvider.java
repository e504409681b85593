/*
 * Builds the crawler's shared Apache HTTP client from the web connector configuration, for
 * injection through Guice. The constructor points the injected cookie store at a login page taken
 * from the credentials wrapper. Each get() gathers the configured credentials, creates a
 * connection manager sized by the fetch thread count and a builder carrying timeouts, retries,
 * proxy, user agent, cookie spec and cookie store. It then builds a new client into the shared
 * field. shutdown() closes whichever client the most recent get() produced.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.web.config.CrawlAuthenticationConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.login.CredentialsWrapper;
import com.ixsadex.connector.plugins.web.fetcher.http.login.HttpCredential;
import com.ixsadex.connector.plugins.web.fetcher.http.login.HttpCredentialMapper;
import com.ixsadex.connector.plugins.web.fetcher.http.login.WebCookieStore;
import com.ixsadex.connector.plugins.web.util.HttpClientUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientProvider implements Provider<CloseableHttpClient> {

  private static final Logger logger = LoggerFactory.getLogger(HttpClientProvider.class);

  private static final String COOKIES_BROWSER_COMPAT = "browser-compatibility";
  private static final String COOKIES_STANDARD = "rfc-2965";
  private static final String COOKIES_BEST_MATCH = "best-match";
  private static final String COOKIES_IGNORE = "ignore-all";



  private final WebConfig config;
  private final CredentialsWrapper credentialsWrapper;

  private CloseableHttpClient sharedHttpClient;
  private HttpClientConnectionManager manager;
  private final WebCookieStore basicCookieStore;




  /**
   * Maps the configured cookie-spec name to an HttpClient spec; three of the four names collapse
   * to STANDARD. A name not in the map yields null, and that null is what reaches
   * makeClientBuilder.
   */
  private static final Map<String, String> COOKIE_SPECS = Map.of(
    COOKIES_BROWSER_COMPAT, CookieSpecs.STANDARD,
    COOKIES_STANDARD, CookieSpecs.STANDARD,
    COOKIES_BEST_MATCH, CookieSpecs.STANDARD,
    COOKIES_IGNORE, CookieSpecs.IGNORE_COOKIES
  );




  @Inject
  public HttpClientProvider(WebConfig config, CredentialsWrapper credentialsWrapper,
                            WebCookieStore basicCookieStore) {

    this.config = config;
    this.credentialsWrapper = credentialsWrapper;
    this.basicCookieStore = basicCookieStore;
    // Computed once, from the wrapper's credentials rather than from the config lists read in
    // initializeClient; with no credentials the cookie store receives an empty string.
    this.basicCookieStore.setAccessibleUrl(getLoginPage(credentialsWrapper.getCredentials()));

  }


  @Override
  public CloseableHttpClient get() {
    // Every call builds a fresh connection manager and client and overwrites both fields, so
    // callers that call get() twice hold different clients.
    initializeClient();
    return sharedHttpClient;
  }

  public void shutdown() {
    if (sharedHttpClient != null) {
      try {
        sharedHttpClient.close();
      } catch (Exception e) {
        // Close failures are logged and swallowed so that shutdown never throws.
        logger.info("Error while closing the http client.", e);
      }
    }
  }


  private void initializeClient() {
    CrawlAuthenticationConfig authentication = config.properties().crawlAuthenticationConfig();

    List<HttpCredential> creds = new ArrayList<>();
    // Credentials are appended in a fixed order: basic, digest, form, SAML, then NTLM.
    authentication.basicAuth().stream().map(a -> HttpCredentialMapper.mapBasic(a._data())).forEach(creds::add);
    authentication.digestAuth().stream().map(a -> HttpCredentialMapper.mapDigest(a._data())).forEach(creds::add);
    authentication.formAuth().stream().map(a -> HttpCredentialMapper.mapForm(a._data())).forEach(creds::add);
    authentication.samlAuth().stream().map(a -> HttpCredentialMapper.mapSaml(a._data())).forEach(creds::add);
    authentication.ntlmAuth().stream().map(a -> HttpCredentialMapper.mapNtlm(a._data())).forEach(creds::add);


    // The pool is sized from numFetchThreads. Certificate trust and IP-based SSL connections come
    // from the authentication section.
    manager = HttpClientUtil.makeConnectionManager(
      config.coreProperties().fetchSettings().numFetchThreads(),
      config.properties().crawlAuthenticationConfig().allowAllCertificates(),
      config.properties().crawlAuthenticationConfig().useIpAddressForSslConnections());

    HttpCredential[] credentials = creds.toArray(new HttpCredential[]{});

    HttpClientBuilder builder = getHttpClientBuilder();


    // The presence check uses the injected wrapper, while the array passed in is built from the
    // config lists above.
    if (credentialsWrapper.hasHttpLogins()) {
      builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
    }

    sharedHttpClient = builder.build();
  }

  private HttpClientBuilder getHttpClientBuilder() {
    boolean infiniteTimeout = config.properties().crawlPerformanceConfig().infiniteTimeout();
    // Both values are handed on, and makeClientBuilder decides how infiniteTimeout and timeoutMS
    // interact.
    int timeoutMs = config.properties().crawlPerformanceConfig().timeoutMS();

    return HttpClientUtil.makeClientBuilder(
      manager,
      timeoutMs,
      infiniteTimeout,
      config.properties().crawlPerformanceConfig().requestRetryCount(),
      config.properties().crawlAuthenticationConfig().proxy(),
      config.properties().crawlIdConfig().userAgentName(),
      COOKIE_SPECS.get(config.properties().cookieSpec()), basicCookieStore,
      config.properties().linkDiscoveryConfig().allowCircularRedirects()
    );
  }


  public static String getLoginPage(List<HttpCredential> credentials) {
  // Uses the first credential's login link, else the origin of its action, else its host and port.

    if (credentials.isEmpty()) {
      // An empty list gives "", which is what the constructor stores as the cookie store's
      // accessible URL.
      return "";
    }

    StringBuilder loginPage = new StringBuilder();
    if (StringUtils.isNotBlank(credentials.get(0).getLoginLink())) {
      loginPage.append(credentials.get(0).getLoginLink());
    } else if (StringUtils.isNotBlank(credentials.get(0).getAction())) {
      URI uri = URI.create(credentials.get(0).getAction());
      loginPage.append(uri.getScheme()).append("://").append(uri.getAuthority());
    } else {
      loginPage.append( credentials.get(0).getPort() == 443 ? "https://" : "http://").append(credentials.get(0).getHost());
      if (credentials.get(0).getPort() != 80 && credentials.get(0).getPort() != 443) {
        loginPage.append(":").append(credentials.get(0).getPort());
      }
    }

    return loginPage.toString();

  }


}
