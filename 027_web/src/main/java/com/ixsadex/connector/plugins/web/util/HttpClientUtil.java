package com.ixsadex.connector.plugins.web.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebFetcherHttpRequestRetryHandler;
import com.ixsadex.connector.plugins.web.fetcher.http.login.HttpCredential;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Collection of utility methods for working with httpclient library.
 */
@Slf4j
public class HttpClientUtil {

  public static final String FETCHED_ID = "fetchedID";
  public static final String MIME_TYPE = "mimeType";
  public static final String CHAR_SET = "charSet";
  public static final String LAST_MODIFIED = "lastModified";
  public static final String ETAG = "etag";
  public static final String CONTENT_LENGTH = "contentLength";
  public static final String HEADERS = "headers";
  public static final String ANY_HOST = "*";

  private HttpClientUtil() {}

  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = ThreadLocal.withInitial(DateUtil::getRFC2822DateFormatter);

  public static HttpClientConnectionManager makeConnectionManager(int threadCount, boolean allowAllCertificates, boolean useIpAddressForSslConnections) {
    SSLContext sslContext = SSLContexts.createSystemDefault();
    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
    if (allowAllCertificates) {
      try {
        sslContext = SSLContext.getInstance("SSL");
        // set up a TrustManager that trusts everything
        sslContext.init(getDefaultKeyManagers(), new TrustManager[]{new X509ExtendedTrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          @Override
          public void checkClientTrusted(X509Certificate[] certs, String authType) {
          }

          @Override
          public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
          }

          @Override
          public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] certs, String authType) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
          }
        }}, new SecureRandom());
      } catch (KeyManagementException | NoSuchAlgorithmException e) {
        log.warn("Failed to create an allow-all TrustManager, using the system default!", e);
        sslContext = SSLContexts.createSystemDefault();
      }
      hostnameVerifier = new NoopHostnameVerifier();
    }

    SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
    if (useIpAddressForSslConnections && allowAllCertificates) {
      sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier) {
        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
          return super.connectSocket(connectTimeout, socket, new HttpHost(remoteAddress.getAddress().getHostAddress(), remoteAddress.getPort()), remoteAddress, localAddress, context);
        }
      };
    }


    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", sslConnectionSocketFactory)
            .build());
    manager.setValidateAfterInactivity(10000);
    int defaultMaxPerRoute = Integer.parseInt(System.getProperty("com.ixsadex.httpclient.defaultMaxPerRoute", "1000"));
    int maxTotalConnections = Integer.parseInt(System.getProperty("com.ixsadex.httpclient.maxTotalConnections", "1000"));
    maxTotalConnections = Math.max(maxTotalConnections, threadCount * defaultMaxPerRoute);
    log.info(
            "HTTP Client Connection Manager settings: defaultMaxPerRoute={}, maxTotalConnections={}",
            defaultMaxPerRoute, maxTotalConnections);
    manager.setDefaultMaxPerRoute(defaultMaxPerRoute);
    manager.setMaxTotal(maxTotalConnections);
    return manager;
  }


  public static HttpClientBuilder makeClientBuilder(HttpClientConnectionManager manager,
                                                    int timeoutMS,
                                                    boolean infiniteTimeout,
                                                    int requestRetryCount,
                                                    String proxy,
                                                    String userAgent,
                                                    String cookieSpec,
                                                    BasicCookieStore cookieStore,
                                                    boolean allowCircularRedirects) {
    List<String> targetPreferredAuthSchemes = Lists.newArrayList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC, AuthSchemes.SPNEGO, AuthSchemes.KERBEROS);
    int connectTimeout = 60000;
    int connectionRequestTimeout = 60000;
    int socketTimeout = infiniteTimeout ? 0 : timeoutMS;
    RequestConfig defaultRequestConfig = RequestConfig.custom().setCookieSpec((null == cookieSpec) ? CookieSpecs.STANDARD : cookieSpec)
            .setExpectContinueEnabled(true)
            .setTargetPreferredAuthSchemes(targetPreferredAuthSchemes)
            .setSocketTimeout(socketTimeout)
            .setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectionRequestTimeout)
            .setCircularRedirectsAllowed(allowCircularRedirects)
            .build();

    HttpClientBuilder builder = HttpClients.custom().setConnectionManager(manager)
            .setDefaultCookieStore(cookieStore)
            .setDefaultRequestConfig(defaultRequestConfig)
            .setUserAgent(userAgent)
            .setRedirectStrategy(new CustomRedirectStrategy());

    if (requestRetryCount > 0) {
      builder = builder.setRetryHandler(new WebFetcherHttpRequestRetryHandler(requestRetryCount));
    } else {
      builder = builder.disableAutomaticRetries();
    }

    if (null != proxy && !proxy.isEmpty()) {
      // attempt to parse into <host>:<port>, no https support yet
      String[] proxyParts = proxy.split(":");
      if (proxyParts.length < 2) {
        throw new RuntimeException("Invalid proxy: '" + proxy + "'; specify proxy in <host>:<port> format");
      } else {
        int proxyPort;
        try {
          proxyPort = Integer.parseInt(proxyParts[1]);
        } catch (NumberFormatException nfe) {
          throw new RuntimeException("Invalid proxy port: '" + proxyParts[1] + "'", nfe);
        }
        builder.setProxy(new HttpHost(proxyParts[0], proxyPort));
      }
    }

    return builder;
  }

  /**
   * Perform an HTTP request with the HttpClient and request settings.  Make sure
   * the request is aborted when thrown a Timeout Exception.
   *
   * @param client    The HttpClient to use
   * @param request   The HttpUriRequest to make
   * @param context   The HttpContext
   * @param executor  The ExecutorService proxy to the HttpClient (helps ensure that we actually timeout)
   * @param timeoutMS The absolute internal timeout (in milliseconds) that the client shouldn't exceed
   * @return The HttpResponse to the request
   * @see #request(HttpClient, HttpUriRequest, HttpContext, ExecutorService, int, boolean)
   * @throws TimeoutException     Shouldn't time out if an infinite timeout.  Made into a checked exception to signal to the caller that we really mean to time out.
   * @throws InterruptedException Couldn't get a response
   * @throws ExecutionException   An error occurred during the request
   */
  @SuppressWarnings("WeakerAccess")
  public static HttpResponse request(HttpClient client,
                                     HttpUriRequest request,
                                     HttpContext context,
                                     ExecutorService executor,
                                     int timeoutMS) throws TimeoutException, InterruptedException, ExecutionException {
    return request(client, request, context, executor, timeoutMS, false);
  }

  /**
   * Perform an HTTP request with the HttpClient and request settings.  Make sure
   * the request is aborted when thrown a Timeout Exception.
   *
   * @param client          The HttpClient to use
   * @param request         The HttpUriRequest to make
   * @param context         The HttpContext
   * @param executor        The ExecutorService proxy to the HttpClient (helps ensure that we actually timeout)
   * @param timeoutMS       The absolute internal timeout (in milliseconds) that the client shouldn't exceed
   * @param infiniteTimeout If true, then the request will not timeout
   * @return The HttpResponse to the request
   * @throws TimeoutException     Shouldn't time out if an infinite timeout.  Made into a checked exception to signal to the caller that we really mean to time out.
   * @throws InterruptedException Couldn't get a response
   * @throws ExecutionException   An error occurred during the request
   */
  public static HttpResponse request(HttpClient client,
                                     HttpUriRequest request,
                                     HttpContext context,
                                     ExecutorService executor,
                                     int timeoutMS,
                                     boolean infiniteTimeout) throws TimeoutException, InterruptedException, ExecutionException {
    Future<HttpResponse> future = null;
    try {
      future = executor.submit(new ExecuteCallable(client, request, context));
      HttpResponse response;
      if (infiniteTimeout) {
        response = future.get();
      } else if (timeoutMS > 0) {
        response = future.get(timeoutMS, TimeUnit.MILLISECONDS);
      } else {
        // no positive timeout given, wait without limit
        response = future.get();
      }
      return response;
    } catch (TimeoutException | InterruptedException e) {
      request.abort();
      if (future != null) {
        future.cancel(true);
      }
      throw e;
    }
  }

  /**
   * Read the entity value of the response.  Make sure the request is aborted when thrown a Timeout Exception.
   *
   * @param request  The HttpUriRequest to use
   * @param response The HttpResponse to use
   * @param executor The ExecutorService proxy to the HttpClient (helps ensure that we actually timeout)
   * @param timeoutMS    The absolute internal timeout (in milliseconds) that the client shouldn't exceed
   * @return The byte[] contents of the response
   * @see #readEntity(HttpUriRequest, HttpResponse, ExecutorService, int, boolean)
   * @throws TimeoutException     Shouldn't time out if an infinite timeout.  Made into a checked exception to signal to the caller that we really mean to time out.
   * @throws InterruptedException Couldn't get a response
   * @throws ExecutionException   An error occurred during the request
   */
  @SuppressWarnings("WeakerAccess")
  public static byte[] readEntity(HttpUriRequest request,
                                  HttpResponse response,
                                  ExecutorService executor,
                                  int timeoutMS) throws TimeoutException, InterruptedException, ExecutionException {
    return readEntity(request, response, executor, timeoutMS, false);
  }

  /**
   * Read the entity value of the response.  Make sure the request is aborted when thrown a Timeout Exception.
   *
   * @param request         The HttpUriRequest to use
   * @param response        The HttpResponse to use
   * @param executor        The ExecutorService proxy to the HttpClient (helps ensure that we actually timeout)
   * @param timeoutMS       The absolute internal timeout (in milliseconds) that the client shouldn't exceed
   * @param infiniteTimeout If true, then the request will not timeout
   * @return The byte[] contents of the response
   * @throws TimeoutException     Shouldn't time out if an infinite timeout.  Made into a checked exception to signal to the caller that we really mean to time out.
   * @throws InterruptedException Couldn't get a response
   * @throws ExecutionException   An error occurred during the request
   */
  @SuppressWarnings("WeakerAccess")
  public static byte[] readEntity(HttpUriRequest request,
                                  HttpResponse response,
                                  ExecutorService executor,
                                  int timeoutMS,
                                  boolean infiniteTimeout) throws TimeoutException, InterruptedException, ExecutionException {
    Future<byte[]> future = null;
    try {
      future = executor.submit(new ReadEntityCallable(response));
      byte[] entity;
      if (infiniteTimeout) {
        entity = future.get();
      } else if (timeoutMS > 0) {
        entity = future.get(timeoutMS, TimeUnit.MILLISECONDS);
      } else {
        // no positive timeout given, wait without limit
        entity = future.get();
      }
      return entity;
    } catch (TimeoutException | InterruptedException e) {
      request.abort();
      if (future != null) {
        future.cancel(true);
      }
      throw e;
    }
  }

  public static Map<String, Object> parseResponseMetadata(HttpUriRequest req, HttpResponse resp, HttpContext context) throws MalformedURLException, URISyntaxException {
    HttpEntity entity = resp.getEntity();

    Map<String, Object> parsedRespMap = new HashMap<>();

    // return the final URL in the event that we redirected, it's possible for there to be multiple redirects so get the last one
    URI fetchedID = new URI(req.getRequestLine().getUri());
    @SuppressWarnings("unchecked")
    RedirectLocations r = (RedirectLocations) context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
    if (null != r && !r.isEmpty())
      fetchedID = r.getAll().get(r.size() - 1);

    parsedRespMap.put(FETCHED_ID, fetchedID.toURL().toExternalForm());

    addContentType(entity, parsedRespMap);

    Header lastModifiedHeader = resp.getFirstHeader(HttpHeaders.LAST_MODIFIED);
    addLastModified(lastModifiedHeader, parsedRespMap);

    Header etagHeader = resp.getFirstHeader(HttpHeaders.ETAG);
    if (null != etagHeader)
      parsedRespMap.put(ETAG, etagHeader.getValue());

    if (null != entity)
      parsedRespMap.put(CONTENT_LENGTH, entity.getContentLength());

    if (null != resp.getAllHeaders())
      parsedRespMap.put(HEADERS, Arrays.asList(resp.getAllHeaders()));

    return parsedRespMap;
  }

  private static void addContentType(HttpEntity entity, Map<String, Object> parsedRespMap) {
    if(null == entity)
      return;
    try {
      ContentType contentType = ContentType.get(entity);
      if (null != contentType) {
        String mimeType = contentType.getMimeType();
        if (null != mimeType)
          parsedRespMap.put(MIME_TYPE, mimeType);

        Charset charSet = contentType.getCharset();
        if (null != charSet)
          parsedRespMap.put(CHAR_SET, charSet.displayName());
      }
    } catch(IllegalCharsetNameException | UnsupportedCharsetException ex) {
      log.debug("Problem reading Content-Type from the header", ex);
      parsedRespMap.put(MIME_TYPE, "text/html");
      parsedRespMap.put(CHAR_SET,"utf-8");
      log.warn("Problem reading Content-Type from the header '{}', using defaults ('text/html', 'utf-8')", ex.getMessage());
    }
  }

  private static void addLastModified(Header lastModifiedHeader, Map<String, Object> parsedRespMap) {
    if(null == lastModifiedHeader)
      return;
    long lastModified = 0;
    try {
      lastModified = HTTP_DATE_FORMATTER.get().parse(lastModifiedHeader.getValue()).getTime();
    } catch (ParseException e) {
      log.warn("Unable to parse last-modified date: {}", lastModifiedHeader.getValue(), e);
    }
    parsedRespMap.put(LAST_MODIFIED, lastModified);
  }

  /**
   * Convert our credentials into an Apache CredentialsProvider
   * @param credentials Credentials from our connector
   * @return A CredentialsProvider for the HttpClient
   */
  public static CredentialsProvider makeCredentialsProvider(HttpCredential[] credentials) {
    BasicCredentialsProvider provider = new BasicCredentialsProvider();
    AuthScope authScope;
    Credentials authCreds;

    for (HttpCredential credential : credentials) {
      String host = credential.getHost();
      if(ANY_HOST.equals(StringUtils.trim(host)))
        host = AuthScope.ANY_HOST;

      switch (credential.getType().toLowerCase()) {
        case "basic":
        case "digest":
          authScope = new AuthScope(host, credential.getPort(), credential.getRealm());
          authCreds = new UsernamePasswordCredentials(credential.getUserName(), credential.getPassword());
          provider.setCredentials(authScope, authCreds);
          if (log.isDebugEnabled()) {
            log.debug("Adding credential: [ type={} host={} port={} realm={} userName={} ]",
                    credential.getType().toUpperCase(), host, credential.getPort(), credential.getRealm(), credential.getUserName());
          }
          break;

        case "ntlm":
          authScope = new AuthScope(host, credential.getPort(), credential.getRealm());
          authCreds = new NTCredentials(credential.getUserName(), credential.getPassword(), credential.getWorkstation(), credential.getDomain());
          provider.setCredentials(authScope, authCreds);
          if (log.isDebugEnabled()) {
            log.debug("Adding credential: [ type={} host={} port={} realm={} domain={} workstation={} userName={} ]",
                    credential.getType().toUpperCase(), host, credential.getPort(), credential.getRealm(), credential.getDomain(), credential.getWorkstation(), credential.getUserName());
          }
          break;

        default:
          break;
      }
    }
    return provider;
  }

  private static class ExecuteCallable implements Callable<HttpResponse> {

    private final HttpClient client;
    private final HttpUriRequest request;
    private final HttpContext context;

    public ExecuteCallable(HttpClient client, HttpUriRequest request, HttpContext context) {
      this.client = client;
      this.request = request;
      this.context = context;
    }

    @Override
    public HttpResponse call() throws IOException {
      try {
        HttpResponse response = client.execute(request, context);
        if (log.isTraceEnabled()) {
          Optional<String> redirects = getRedirectURLs(context);
          if (redirects.isPresent()) {
            log.trace("Redirect URLs for request: [{}]: {}", request.getURI(), redirects.get());
          } else {
            log.trace("No redirect URLs for request: [{}]", request.getURI());
          }
        }
        return response;
      } catch (Exception e) {
        boolean isCircularException =
                Throwables.getCausalChain(e).stream().anyMatch(t -> t instanceof CircularRedirectException);
        if (isCircularException) {
          Optional<String> urls = getRedirectURLs(context);
          log.error("Circular redirect URLs for request: [{}]: {}", request.getURI(), urls.isPresent() ? urls.get() : "Unable to trace redirects");
        }
        throw e;
      }
    }

    private Optional<String> getRedirectURLs(HttpContext context) {
      @SuppressWarnings("unchecked")
      RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
      if (redirectLocations != null && !redirectLocations.isEmpty()) {
        List<String> urlsList =
                redirectLocations.getAll().stream().map(URI::toString).collect(Collectors.toList());
        return Optional.of(String.join(", ", urlsList));
      } else {
        return Optional.empty();
      }
    }
  }

  private static class ReadEntityCallable implements Callable<byte[]> {

    private final HttpResponse response;

    public ReadEntityCallable(HttpResponse response) {
      this.response = response;
    }

    @Override
    public byte[] call() throws IOException {
      return EntityUtils.toByteArray(response.getEntity());
    }
  }

  public static class CustomRedirectStrategy extends LaxRedirectStrategy {

    @Override
    protected URI createLocationURI(String location) throws ProtocolException {
      String newLocation = location;

      try {
        // check if this is a valid URL w/o encoding it
        new URI(newLocation);
      } catch(URISyntaxException ex) {
        log.warn("Redirected URL: [ {} ] will be encoded", newLocation);
        // check if we have to encode the Illegal chars here
        newLocation = Utils.encodeURL(newLocation);
      }

      return super.createLocationURI(newLocation);
    }
  }

  private static javax.net.ssl.KeyManager[] getDefaultKeyManagers() {
    if (System.getProperties().get("javax.net.ssl.keyStore") != null) {
      try {
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        java.security.KeyStore ks = java.security.KeyStore.getInstance(System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
        char[] ksPass = System.getProperties().getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (java.io.FileInputStream fis = new java.io.FileInputStream(System.getProperties().getProperty("javax.net.ssl.keyStore","keystore.jks"))) {
          ks.load(fis, ksPass);
        }
        kmf.init(ks, ksPass);
        return kmf.getKeyManagers();
      } catch(Exception e) {
        log.warn("Unable to initialize keystore", e);
      }
    }

    return null;
  }

  public static void putAddedHeadersIntoHttpGet(HttpGet req, String addedHeaders) {
    if(StringUtils.isNotBlank(addedHeaders)) {
      final String[] addedHeadersSplit = addedHeaders.split("\\r?\\n");

      for (String nextHeaderLine : addedHeadersSplit) {
        final String[] nextHeaderLineSplit = nextHeaderLine.split(": ", 2);

        if(nextHeaderLineSplit.length == 2)
          req.addHeader(nextHeaderLineSplit[0], nextHeaderLineSplit[1]);
      }
    }
  }
}
