/*
 * Enumerates the supported HTTP methods, each with a display name and a numeric code, and keeps
 * UNKNOWN as a sentinel.
 */
package com.ixsadex.connector.plugins.rest.config.types;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum HttpMethodTypes {
  /**
   * The negative code -100 keeps the sentinel apart from the positive codes of real methods.
   */
  UNKNOWN(Names.UNKNOWN, -100),
  POST(Names.POST, 1),
  GET(Names.GET, 2);

  private final int methodTypeValue;
  private final String displayName;

  HttpMethodTypes(String displayName, int typeValue) {
    methodTypeValue = typeValue;
    this.displayName = displayName;
  }

  public int getMethodTypeValue() {
    return methodTypeValue;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Plain String constants, so they can be used in annotations and switch labels where enum values
   * cannot.
   */
  public static class Names {
    public static final String UNKNOWN = "UNKNOWN";
    public static final String POST = "POST";
    public static final String GET = "GET";
  }
}
