// Stand-in for the Kaltura Java client library (not served here): one built request, ready to send.
package com.kaltura.client.utils.request;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kaltura.client.types.APIException;
import com.kaltura.client.utils.GsonParser;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

/** The URL, JSON body and proxy of a request, how its answer is read, and the completion of a queued one. */
public class RequestElement<T> {

  private static final ObjectMapper JSON = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final String url;
  private final String body;
  private final String proxy;
  private final int proxyPort;
  private final JavaType resultType;
  private final OnCompletion<Response<T>> completion;

  RequestElement(String url, String body, String proxy, int proxyPort, JavaType resultType,
      OnCompletion<Response<T>> completion) {
    this.url = url;
    this.body = body;
    this.proxy = proxy;
    this.proxyPort = proxyPort;
    this.resultType = resultType;
    this.completion = completion;
  }

  public String getUrl() {
    return url;
  }

  public String getBody() {
    return body;
  }

  public String getProxy() {
    return proxy;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  /** Reads an answer: the result object (itself or under "result"), or a KalturaAPIException as the error. */
  public Response<T> parse(int status, String answer) {
    try {
      JsonNode json = JSON.readTree(answer);
      if (json.has("result") && !json.has("objectType")) {
        json = json.get("result");
      }
      if ("KalturaAPIException".equals(json.path("objectType").asText())) {
        return new Response<>(null, GsonParser.parseException(json.toString()));
      }
      if (status != 200) {
        return new Response<>(null, new APIException("HTTP_ERROR", "HTTP " + status + " from " + url));
      }
      return new Response<>(JSON.convertValue(json, resultType), null);
    } catch (Exception e) {
      return new Response<>(null, new APIException("HTTP_ERROR", "Unreadable answer (HTTP " + status + ") from "
          + url + ": " + e.getMessage()));
    }
  }

  public void onComplete(Response<T> response) {
    if (completion != null) {
      completion.onComplete(response);
    }
  }
}
