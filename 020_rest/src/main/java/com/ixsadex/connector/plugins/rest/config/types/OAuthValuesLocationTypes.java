/*
 * Enumerates where OAuth values are placed in a request: request parameter, header, JSON body or
 * URL-encoded form. Each entry has a display name and a numeric code, and UNKNOWN serves as a
 * sentinel.
 */
package com.ixsadex.connector.plugins.rest.config.types;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum OAuthValuesLocationTypes {
  /**
   * -100 marks an unrecognized location.
   */
  UNKNOWN(Names.UNKNOWN, -100),
  REQUEST_PARAM(Names.REQUEST_PARAM, 1),
  HEADER(Names.HEADER, 2),
  BODY_JSON(Names.BODY_JSON, 3),
  URL_ENCODED(Names.URL_ENCODED, 4);

  /**
   * Holds the code passed as typeValue: 1 to 4 for real locations.
   */
  private final int methodTypeValue;
  private final String displayName;

  OAuthValuesLocationTypes(String displayName, int typeValue) {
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
   * Display names use spaces, so BODY_JSON shows as "BODY JSON" and differs from its constant
   * name.
   */
  public static class Names {
    public static final String UNKNOWN = "UNKNOWN";
    public static final String REQUEST_PARAM = "REQUEST PARAM";
    public static final String HEADER = "HEADER";
    public static final String BODY_JSON = "BODY JSON";
    public static final String URL_ENCODED = "URL ENCODED";
  }
}
