/*
 * Checked exception carrying only a message, so callers must declare or handle it.
 */
package com.ixsadex.connector.plugins.rest.exception;

public class RestValidationException extends Exception {
  public RestValidationException(String message) {
    super(message);
  }
}
