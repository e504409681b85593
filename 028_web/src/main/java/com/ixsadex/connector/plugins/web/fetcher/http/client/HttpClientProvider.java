/*
 * Supplies the HTTP client used for crawling, built from the crawl configuration's authentication,
 * performance, proxy, identity and cookie settings. Each get call builds a new connection manager
 * and client and stores both in fields, replacing the previous ones. A task scheduled on the crawl
 * daemon closes expired connections on whichever manager is current every ten seconds.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.web.CrawlDaemon;
import com.ixsadex.connector.plugins.web.config.CrawlAuthenticationConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.login.CredentialsWrapper;
import com.ixsadex.connector.plugins.web.fetcher.http.login.HttpCredential;
import com.ixsadex.connector.plugins.web.fetcher.http.login.HttpCredentialMapper;
import com.ixsadex.connector.plugins.web.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientProvider implements Provider<CloseableHttpClient> {
    /**
     * Accepted values of the cookieSpec setting; COOKIE_SPECS translates them for the client
     * builder.
     */
    public static final String COOKIES_BROWSER_COMPAT = "browser-compatibility";
    public static final String COOKIES_STANDARD = "rfc-2965";
    public static final String COOKIES_BEST_MATCH = "best-match";
    public static final String COOKIES_IGNORE = "ignore-all";

    private final WebConfig config;
    private final CredentialsWrapper credentialsWrapper;
    private CloseableHttpClient sharedHttpClient;
    private HttpClientConnectionManager manager;
    private BasicCookieStore basicCookieStore;

    /**
     * Maps configuration values to HttpClient cookie spec names: the first three options all
     * become "standard", and ignore-all turns cookies off. A value not in the map looks up as
     * null.
     */
    private static final Map<String, String> COOKIE_SPECS = Collections.unmodifiableMap(new ConcurrentHashMap<String, String>() {{
        put(COOKIES_BROWSER_COMPAT, "standard");
        put(COOKIES_STANDARD, "standard");
        put(COOKIES_BEST_MATCH, "standard");
        put(COOKIES_IGNORE, "ignoreCookies");
    }});


    @Inject
    public HttpClientProvider(final WebConfig config, final CredentialsWrapper credentialsWrapper, final CrawlDaemon crawlDaemon, final BasicCookieStore basicCookieStore) {
        this.config = config;
        this.credentialsWrapper = credentialsWrapper;
        this.basicCookieStore = basicCookieStore;

        // Periodically close expired connections
        crawlDaemon.scheduleWithFixedDelay(() -> {
            // Reads the field once so the null check and the close act on the same manager even if
            // get replaces it meanwhile.
            final HttpClientConnectionManager current = manager;
            if (current != null) {
                current.closeExpiredConnections();
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    @Override
    public CloseableHttpClient get() {
        initializeClient();
        return sharedHttpClient;
    }

    private void initializeClient() {
        final CrawlAuthenticationConfig authentication = config.properties().crawlAuthenticationConfig();
        // Credentials are collected in a fixed order: basic, digest, form, SAML, then NTLM.
        final List<HttpCredential> creds = new ArrayList<>();

        authentication.basicAuth().stream()
                .map(a -> HttpCredentialMapper.mapBasic(a._data()))
                .forEach(creds::add);

        authentication.digestAuth().stream()
                .map(a -> HttpCredentialMapper.mapDigest(a._data()))
                .forEach(creds::add);

        authentication.formAuth().stream()
                .map(a -> HttpCredentialMapper.mapForm(a._data()))
                .forEach(creds::add);

        authentication.samlAuth().stream()
                .map(a -> HttpCredentialMapper.mapSaml(a._data()))
                .forEach(creds::add);

        authentication.ntlmAuth().stream()
                .map(a -> HttpCredentialMapper.mapNtlm(a._data()))
                .forEach(creds::add);

        // The pool size follows the fetch thread count, and the SSL settings come from the
        // authentication config.
        manager = HttpClientUtil.makeConnectionManager(config.properties().crawlPerformanceConfig().fetchThreads(),
                                                       config.properties().crawlAuthenticationConfig().allowAllCertificates(),
                                                       config.properties().crawlAuthenticationConfig().useIpAddressForSslConnections());
        final HttpCredential[] credentials = creds.toArray(new HttpCredential[0]);

        final HttpClientBuilder builder = getHttpClientBuilder();

        // The credential list is always built, but it is installed only when the wrapper reports
        // HTTP logins.
        if (credentialsWrapper.hasHttpLogins()) {
            builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
        }

        sharedHttpClient = builder.build();
    }

    private HttpClientBuilder getHttpClientBuilder() {
        // The cookie spec name is resolved through COOKIE_SPECS, so an unrecognized setting passes
        // null to the builder.
        return HttpClientUtil.makeClientBuilder(manager,
                                                config.properties().crawlPerformanceConfig().timeoutMS(),
                                                config.properties().crawlPerformanceConfig().requestRetryCount(),
                                                config.properties().crawlAuthenticationConfig().proxy(),
                                                config.properties().crawlIdConfig().userAgentName(),
                                                COOKIE_SPECS.get(config.properties().cookieSpec()),
                                                basicCookieStore,
                                                config.properties().linkDiscoveryConfig().allowCircularRedirects());
    }
}
