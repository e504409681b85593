/*
 * Insertion-ordered name-to-value map handed to the headers provider. build copies the builder's
 * entries into a fresh LinkedHashMap and wraps it unmodifiable, so the builder can keep changing
 * after a build; the values themselves are not copied.
 */
package com.ixsadex.connector.components.httpclient.request;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values carried with a request to the headers provider (RequestInfo and ResponseInfo).
 */
public final class RequestProperties {

  private final Map<String, Object> values;

  private RequestProperties(Map<String, Object> values) {
    this.values = Collections.unmodifiableMap(values);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, Object> values() {
    return values;
  }

  public static class Builder {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Builder property(String name, Object value) {
      // A repeated name replaces the value but keeps its first position; LinkedHashMap accepts
      // null names and values.
      values.put(name, value);
      return this;
    }

    public RequestProperties build() {
      return new RequestProperties(new LinkedHashMap<>(values));
    }
  }
}
