// Stand-in for the Kaltura Java client library (not served here): builds one service action call.
package com.kaltura.client.utils.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call {@code POST <endpoint>/api_v3/service/<service>/action/<action>} whose JSON body holds the session
 * ({@code ks}), {@code format:1}, the client tag, API version, {@code ignoreNull:true} and the call's parameters
 * (a filter or other object goes with its {@code objectType}). B is the builder's own type.
 */
public class BaseRequestBuilder<T, B> {

  static final ObjectMapper PARAMS = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);

  private final JavaType resultType;
  private final String service;
  private final String action;
  private final Map<String, Object> params = new LinkedHashMap<>();
  private OnCompletion<Response<T>> completion;

  protected BaseRequestBuilder(JavaType resultType, String service, String action) {
    this.resultType = resultType;
    this.service = service;
    this.action = action;
  }

  /** An object parameter as the API takes it: its fields, and its objectType (Kaltura + class name). */
  public static Map<String, Object> toParams(Object object) {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("objectType", "Kaltura" + object.getClass().getSimpleName());
    map.putAll(PARAMS.convertValue(object, Map.class));
    return map;
  }

  protected static JavaType type(Class<?> type) {
    return PARAMS.constructType(type);
  }

  /** Adds (or replaces) parameters of the call. */
  public void setParams(Map<String, Object> params) {
    this.params.putAll(params);
  }

  protected void param(String name, Object value) {
    params.put(name, value instanceof String || value instanceof Number ? value : toParams(value));
  }

  /** Where the answer of a queued request goes (taken when the request is built). */
  public void setCompletion(OnCompletion<Response<T>> completion) {
    this.completion = completion;
  }

  public RequestElement<T> build(Client client) {
    Configuration config = client.getConnectionConfiguration();
    String endpoint = config.getEndpoint().replaceAll("/+$", "");
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("ks", client.getSessionId());
    body.put("format", 1);
    body.put("clientTag", "java:stand-in");
    body.put("apiVersion", "stand-in");
    body.put("ignoreNull", true);
    body.putAll(params);
    try {
      return new RequestElement<>(endpoint + "/api_v3/service/" + service + "/action/" + action,
          PARAMS.writeValueAsString(body), config.getProxy(), config.getProxyPort(), resultType, completion);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot write the parameters of " + service + "." + action, e);
    }
  }
}
