/*
 * String names and values for the OAuth client-credentials token request and for the Graph
 * Authorization header.
 */
package com.ixsadex.fusion.connector.msgraph.constants;

public class MsGraphConstants {
  public static final String CLIENT_ID = "client_id";
  public static final String CLIENT_SECRET = "client_secret";
  public static final String SCOPE = "scope";
  public static final String MS_GRAPH_DEFAULT_URL = "https://graph.microsoft.com/.default";
  public static final String GRANT_TYPE = "grant_type";
  public static final String CLIENT_CREDENTIALS = "client_credentials";
  /**
   * The "%s" is a String.format placeholder that the caller fills in.
   */
  public static final String OAUTH_TOKEN_URL = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
  public static final String UNAUTHORIZED_MESSAGE = "401 : Unauthorized";
  public static final String AUTHORIZATION = "Authorization";

  private MsGraphConstants() {
  }
}
