/*
 * Unchecked exception for access-token failures, built from either a plain message or a message
 * wrapping a cause.
 */
package com.ixsadex.connector.plugins.rest.exception;

public class RestAccessTokenException extends RuntimeException {
  public RestAccessTokenException(String message) {
    super(message);
  }

  public RestAccessTokenException(Throwable cause, String message) {
    super(message, cause);
  }
}
