/*
 * Sends requests to the single configured AEM target through a pooled Apache HttpClient. It
 * authenticates either with preemptive basic credentials or with an OAuth bearer header. The
 * constructor builds the client and keeps the builder, so open() can rebuild the client after
 * close(). Every request passes through execute(HttpRequest), which uses a per-thread context
 * holding one shared auth cache. In OAuth mode, execute(URI) asks OAuthAuthorization for the
 * header and retries once on a 401, while OAuthAuthorization calls back into execute(HttpRequest)
 * to fetch tokens.
 */
package com.ixsadex.connector.plugins.aem.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a pooled CloseableHttpClient. Generates an AuthCache and HttpClientContext for use with a preemptive
 * authentication on a singular target.
 */
public class AEMClient {
  private static final Logger logger = LoggerFactory.getLogger(AEMClient.class);

  /**
   * Each thread gets its own HttpClientContext, created lazily, but all of these contexts hold the
   * same AuthCache.
   */
  private final ThreadLocal<HttpClientContext> contextLocal;
  private final ConfigWrapper configWrapper;
  /**
   * Kept so open() can build a fresh client with a new connection manager after close() has shut
   * down the old one.
   */
  private final HttpClientBuilder clientBuilder;
  /**
   * Null between close() and open(); volatile so a client rebuilt on one thread is seen by the
   * others.
   */
  private volatile CloseableHttpClient client;
  private final OAuthAuthorization oAuth;


  @Inject
  public AEMClient(final ConfigWrapper configWrapper, final OAuthAuthorization oAuth) {
    this.configWrapper = configWrapper;
    this.oAuth = oAuth;
    // Putting a BasicScheme for the target into the cache makes the client send basic credentials
    // on the first request instead of waiting for a 401 challenge.
    AuthCache authCache = new BasicAuthCache();
    authCache.put(
        configWrapper.getTarget(),
        new BasicScheme());

    contextLocal = ThreadLocal.withInitial(() -> {
      final HttpClientContext context = HttpClientContext.create();
      context.setAuthCache(authCache);
      return context;
    });

    RequestConfig config = RequestConfig.custom()
        .setConnectTimeout(configWrapper.getConnectTimeout())
        .setConnectionRequestTimeout(configWrapper.getRequestTimeout())
        .setSocketTimeout(configWrapper.getSocketTimeout())
        .build();

    HttpClientBuilder clientBuilder = HttpClients.custom();
    // Basic credentials are registered only without OAuth, for any host and realm (AuthScope.ANY);
    // in OAuth mode the bearer header added in execute(URI) is the only authentication.
    if (!oAuth.isEnabled()) {
      CredentialsProvider provider = new BasicCredentialsProvider();
      provider.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(configWrapper.getUsername(), configWrapper.getPassword()));
      clientBuilder.setDefaultCredentialsProvider(provider);
    }
    clientBuilder.setConnectionManager(createManager());
    clientBuilder.setDefaultRequestConfig(config);
    this.clientBuilder = clientBuilder;
    this.client = clientBuilder.build();
  }

  /**
   * Builds a pool that serves plain http and TLS https, using the system default SSL context and
   * standard hostname checks unless allow-all certificates is configured.
   */
  private PoolingHttpClientConnectionManager createManager() {
    SSLContext sslcontext = SSLContexts.createSystemDefault();
    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
    if (configWrapper.isAllowAllCertificates()) {
      try {
        sslcontext = SSLContext.getInstance("SSL");
        // In this mode the trust manager's check methods are empty, so no client or server
        // certificate chain is rejected.
        sslcontext.init(getDefaultKeyManagers(), new TrustManager[]{new X509ExtendedTrustManager() {

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          @Override
          public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
          }

          @Override
          public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {
          }

          @Override
          public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {
          }
        }}, new SecureRandom());
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
        // The no-op hostname verifier below is still set when this fallback to the system default
        // context happens.
        logger.warn("Failed to create an allow-all TrustManager, using the system default!", e);
        sslcontext = SSLContexts.createSystemDefault();
      }
      hostnameVerifier = new NoopHostnameVerifier();
    }
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", new SSLConnectionSocketFactory(sslcontext, hostnameVerifier))
            .build());
    // A pooled connection that has been idle for more than 10000 ms is validated before it is
    // reused.
    manager.setValidateAfterInactivity(10000);
    // All requests go to one target host, so the per-route limit and the total limit are the same
    // 1000 connections.
    manager.setDefaultMaxPerRoute(1000);
    manager.setMaxTotal(1000);
    return manager;
  }

  /**
   * Loads key managers from the standard javax.net.ssl keyStore system properties; the store type
   * defaults to JKS. Null is returned when no keystore property is set or when loading fails, and
   * SSLContext.init then uses its default key managers.
   */
  protected static KeyManager[] getDefaultKeyManagers() {
    KeyManager[] keyManagers = null;
    if (System.getProperties().get("javax.net.ssl.keyStore") != null) {
      InputStream keyStoreStream = null;
      try {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        KeyStore ks = KeyStore.getInstance(System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
        // If the password property is absent, toCharArray throws a NullPointerException; the catch
        // below logs it and the method returns null.
        String keyStorePassword = System.getProperties().getProperty("javax.net.ssl.keyStorePassword");
        char[] ksPass = keyStorePassword.toCharArray();
        keyStoreStream = new FileInputStream(System.getProperties().getProperty("javax.net.ssl.keyStore", "keystore.jks"));
        ks.load(keyStoreStream, ksPass);
        kmf.init(ks, ksPass);
        keyStoreStream.close();
        keyManagers = kmf.getKeyManagers();
      } catch (Exception e) {
        logger.warn("Unable to initialize keystore", e);
      } finally {
        if (keyStoreStream != null) {
          try {
            keyStoreStream.close();
          } catch (IOException e) {
            logger.warn("Unable to close keystore stream", e);
          }
        }
      }
    }
    return keyManagers;
  }

  /**
   * Builds a new client, with a new connection pool, when close() has shut the last one down.
   */
  public synchronized void open() {
    // Does nothing while a client exists; the builder gets a new manager because closing the
    // client also shut down the old pool.
    if (client == null) {
      client = clientBuilder.setConnectionManager(createManager()).build();
    }
  }

  /**
   * After this call execute() must not be used until open() has run, because client is null.
   * remove() clears only the calling thread's context. If closing throws, client stays set, and
   * open() will then not rebuild it.
   */
  public synchronized void close() {
    try {
      client.close();
      client = null;
      contextLocal.remove();
    } catch (IOException e) {
      logger.error("Unable to close client.");
    }
  }

  /**
   * The caller owns the returned response and must close it. In OAuth mode a 401 triggers one
   * retry with a refreshed token, but only if a refresh or JWT token is configured. A 401 on that
   * retry, or a 401 when no refresh is possible, closes the response and throws
   * RequestUnauthorizedException.
   */
  public CloseableHttpResponse execute(final URI uri) throws IOException {
    HttpGet get = new HttpGet(uri);
    if (oAuth.isEnabled()) {
      // invoke oauth token generation handler and add it to the request
      oAuth.addAuthorizationHeader(get, false, this);
      CloseableHttpResponse res = execute(get);
      // retry once with a refreshed token when the current one was rejected
      if (res.getStatusLine().getStatusCode() == 401 && oAuth.isTokenRefreshable()) {
        // Closing the rejected response releases its pooled connection before the retry.
        res.close();
        // A new request is built because addHeader appends, so reusing the old one would carry
        // both the stale and the new Authorization header.
        get = new HttpGet(uri);
        oAuth.addAuthorizationHeader(get, true, this);
        res = execute(get);
      }
      if (res.getStatusLine().getStatusCode() == 401) {
        logger.error("Request unauthorized: {}", uri);
        res.close();
        throw new RequestUnauthorizedException(String.format("Request Unauthorized: %s", uri));
      }
      return res;
    }
    return execute(get);
  }

  /**
   * Executes any request against the configured target host with this thread's context, logging
   * the headers and the elapsed milliseconds. It adds no OAuth header and does not retry.
   */
  public CloseableHttpResponse execute(final HttpRequest get) throws IOException {
    logger.debug("Executing: {} with headers {}", get.getRequestLine().getUri(), Arrays.toString(get.getAllHeaders()));
    final long startTime = System.currentTimeMillis();
    final CloseableHttpResponse res = client.execute(configWrapper.getTarget(), get, contextLocal.get());
    logger.debug("Finished executing {}, request took {} ms", get.getRequestLine().getUri(), (System.currentTimeMillis() - startTime));
    return res;
  }
}
