/*
 * Collects header values in a builder whose map ignores case, then freezes them into an
 * unmodifiable map of immutable lists. Names that differ only in case merge under the first
 * spelling seen, and values keep the order they were added in.
 */
package com.ixsadex.connector.components.httpclient.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Header names and their values, looked up without regard to case.
 */
public final class HttpHeaders {

  private final Map<String, List<String>> values;

  private HttpHeaders(Map<String, List<String>> values) {
    this.values = Collections.unmodifiableMap(values);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, List<String>> values() {
    return values;
  }

  @Override
  public String toString() {
    return "HttpHeaders" + values.keySet();
  }

  public static class Builder {
    /**
     * Ordered by CASE_INSENSITIVE_ORDER, so header("Accept","a") then header("accept","b") yields
     * one key, Accept=[a, b].
     */
    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Appends a value to the header's values.
     */
    public Builder header(String name, String value) {
      values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      return this;
    }

    public Builder headers(Map<String, List<String>> headers) {
      if (headers != null) {
        // A null map is ignored, and existing values are kept because each value goes through
        // header and is appended.
        headers.forEach((name, list) -> list.forEach(value -> header(name, value)));
      }
      return this;
    }

    public HttpHeaders build() {
      Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      // Each list is copied with List.copyOf, so later builder calls never change a built
      // instance; a null value makes List.copyOf throw.
      values.forEach((name, list) -> copy.put(name, List.copyOf(list)));
      return new HttpHeaders(copy);
    }
  }
}
