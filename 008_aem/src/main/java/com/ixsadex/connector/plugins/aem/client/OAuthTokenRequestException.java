package com.ixsadex.connector.plugins.aem.client;

/**
 * Exception thrown for oauth token request failures.
 */
public class OAuthTokenRequestException extends RuntimeException {
  public OAuthTokenRequestException(String msg, Exception e) {
    super(msg, e);
  }
}
