package com.ixsadex.connector.components.httpclient.exceptions;

/**
 * Unchecked, so it can leave callables without being declared; build it via create.
 */
public class RequestInterruptedException extends RuntimeException {
  private RequestInterruptedException(String message) {
    super(message);
  }

  public static RequestInterruptedException create(String message) {
    return new RequestInterruptedException(message);
  }
}
