/*
 * Unchecked exception that wraps either a message or a cause. Its private constructors mean
 * callers must go through the matching create factory.
 */
package com.ixsadex.connector.components.httpclient.exceptions;

public class RequestInterruptedException extends RuntimeException {
  private RequestInterruptedException(String message) {
    super(message);
  }

  private RequestInterruptedException(Throwable cause) {
    super(cause);
  }

  public static RequestInterruptedException create(String message) {
    return new RequestInterruptedException(message);
  }

  public static RequestInterruptedException create(Throwable cause) {
    return new RequestInterruptedException(cause);
  }
}
