// Stand-in for the Kaltura Java client library (not served here): the executor that sends requests over HTTP.
package com.kaltura.client;

import com.kaltura.client.types.APIException;
import com.kaltura.client.utils.request.RequestElement;
import com.kaltura.client.utils.response.base.Response;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends a request as {@code POST <url>} with its JSON body (JDK HttpClient), synchronously ({@link #execute}) or
 * asynchronously ({@link #queue}, answer to the request's completion). Transport failures come back as an
 * APIException with code {@code HTTP_ERROR}.
 */
public class APIOkRequestsExecutor implements RequestQueue {

  private static final APIOkRequestsExecutor INSTANCE = new APIOkRequestsExecutor();
  private static final Map<String, HttpClient> CLIENTS = new ConcurrentHashMap<>();

  public static APIOkRequestsExecutor getExecutor() {
    return INSTANCE;
  }

  @Override
  public Response execute(RequestElement request) {
    try {
      HttpResponse<String> response = client(request).send(httpRequest(request), HttpResponse.BodyHandlers.ofString());
      return request.parse(response.statusCode(), response.body());
    } catch (IOException e) {
      return new Response<>(null, new APIException("HTTP_ERROR", "Request to " + request.getUrl() + " failed: " + e));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new Response<>(null, new APIException("HTTP_ERROR", "Interrupted: " + request.getUrl()));
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public String queue(RequestElement request) {
    client(request).sendAsync(httpRequest(request), HttpResponse.BodyHandlers.ofString())
        .whenComplete((response, failure) -> request.onComplete(failure == null
            ? request.parse(response.statusCode(), response.body())
            : new Response<>(null, new APIException("HTTP_ERROR",
                "Request to " + request.getUrl() + " failed: " + failure))));
    return UUID.randomUUID().toString();
  }

  private static HttpRequest httpRequest(RequestElement request) {
    return HttpRequest.newBuilder(URI.create(request.getUrl()))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(request.getBody()))
        .build();
  }

  /**
   * Keeps one JDK HttpClient for each proxy host and port, or one for no proxy, and reuses it; the
   * library's executor sends its requests with OkHttp instead.
   */
  private static HttpClient client(RequestElement request) {
    String proxy = request.getProxy() == null || request.getProxy().isEmpty() ? ""
        : request.getProxy() + ":" + request.getProxyPort();
    return CLIENTS.computeIfAbsent(proxy, p -> {
      HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
      if (!p.isEmpty()) {
        builder.proxy(ProxySelector.of(new InetSocketAddress(request.getProxy(), request.getProxyPort())));
      }
      return builder.build();
    });
  }
}
