package com.ixsadex.connector.plugins.aem.client;

/**
 * Exception thrown when the response is unauthorized.
 */
public class RequestUnauthorizedException extends RuntimeException {
  public RequestUnauthorizedException(String msg) {
    super(msg);
  }
}
