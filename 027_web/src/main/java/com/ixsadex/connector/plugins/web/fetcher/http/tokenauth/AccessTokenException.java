package com.ixsadex.connector.plugins.web.fetcher.http.tokenauth;

/**
 * An access token could not be had from the token endpoint.
 */
public class AccessTokenException extends RuntimeException {

  public AccessTokenException(String message) {
    super(message);
  }

  public AccessTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
