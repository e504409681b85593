/*
 * Obtains an OAuth access token by POSTing the given map as form parameters to a login URL, then
 * reads token_type and access_token from the JSON reply into an OAuthModel. One async HTTP client
 * is built in the constructor and reused by every getAccessToken call. stop() closes that client,
 * so it belongs after the last token request.
 */
package com.ixsadex.fusion.connector.msgraph.oauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOAuthTokenClient implements OAuthTokenClient {

  private static final Logger logger = LoggerFactory.getLogger(DefaultOAuthTokenClient.class);
  private AsyncHttpClient httpclient;
  private String userAgent = "Ixsadex-V2";
  private Gson gson = new GsonBuilder().create();

  public DefaultOAuthTokenClient(){
    // A limit of -1 leaves connections unbounded, both in total and per host. Pooled connections
    // are retired after 6 minutes, before the 10-minute idle timeout would apply.
    DefaultAsyncHttpClientConfig.Builder asyncHttpClientBuilder = Dsl.config()
            .setMaxConnectionsPerHost(-1)
            .setMaxConnections(-1)
            .setPooledConnectionIdleTimeout(600 * 1000) // 10 minutes
            .setConnectionTtl(360 * 1000) // 6 minutes
            .setConnectTimeout(5000) // in msec
            .setRequestTimeout(1000 * 60 * 5) // ms
            .setFollowRedirect(true)
            .setCookieStore(new ThreadSafeCookieStore());
    httpclient = Dsl.asyncHttpClient(asyncHttpClientBuilder);
  }
  @Override
  public OAuthModel getAccessToken(String loginURL, Map<String, String> headers) throws InterruptedException, ExecutionException, TimeoutException {
    Map<String, List<String>> params = new HashMap<>();
    // Despite the parameter name, each entry becomes a single-value form parameter in the request
    // body, not an HTTP header. Map keys are unique, so putIfAbsent never skips one.
    headers.forEach((key, value) -> {
      List list = params.putIfAbsent(key, Collections.singletonList(value));
    });
    Request request = ((RequestBuilder) Dsl.post(loginURL)
        .addHeader("User-Agent", userAgent)
        .setFormParams(params))
        .build();
    Future<Response> responseFuture = httpclient.executeRequest(request);
    // Blocks for up to 5 minutes, the same as the configured request timeout, and throws
    // TimeoutException after that.
    Response response = responseFuture.get(5, TimeUnit.MINUTES);
    int httpStatus = response.getStatusCode();
    logger.debug("Response status: {}", httpStatus);
    byte[] bytes = response.getResponseBodyAsBytes();
    // Any status but 200, including other 2xx codes, becomes a RuntimeException carrying the
    // response body.
    if (httpStatus != 200) {
      String errorMessage = new String(bytes, StandardCharsets.UTF_8);
      logger.warn("Request error:\n{}", errorMessage);
      throw new RuntimeException(String.format("http status: [%s], message: %s", httpStatus, errorMessage));
    }
    Map<String, Object>  responseMap = gson.fromJson(new String(bytes), Map.class);
    // A missing key yields a null in OAuthModel, and a non-string value fails the cast.
    return new OAuthModel((String)responseMap.get("token_type"), (String)responseMap.get("access_token"));
  }

  @Override
  public void stop() {
    try {
      // Close failures are only logged, so stop() never throws.
      httpclient.close();
    } catch (IOException e) {
      logger.info("HttpClient was not closed", e);
    }
  }
}
