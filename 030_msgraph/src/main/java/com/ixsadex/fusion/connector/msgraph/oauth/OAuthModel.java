package com.ixsadex.fusion.connector.msgraph.oauth;

/**
 * Token type and access token of one token reply. The delegate updates it in place when it
 * refreshes the token, while requests read it, so the fields are volatile.
 */
public class OAuthModel {

  private volatile String tokenType;
  private volatile String accessToken;

  public OAuthModel() {
  }

  public OAuthModel(String tokenType, String accessToken) {
    this.tokenType = tokenType;
    this.accessToken = accessToken;
  }

  public String getTokenType() {
    return tokenType;
  }

  public void setTokenType(String tokenType) {
    this.tokenType = tokenType;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }
}
