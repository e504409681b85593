/*
 * General-purpose unchecked exception, created only through its create factories, which may wrap a
 * cause.
 */
package com.ixsadex.connector.plugins.rest.exception;

public class RestRuntimeException extends RuntimeException {

  private RestRuntimeException(Throwable throwable, String message) {
    super(message, throwable);
  }

  private RestRuntimeException(String message) {
    super(message);
  }

  public static RestRuntimeException create(Throwable throwable, String message) {
    return new RestRuntimeException(throwable, message);
  }

  /**
   * The message-only variant leaves getCause() returning null.
   */
  public static RestRuntimeException create(String message) {
    return new RestRuntimeException(message);
  }
}
