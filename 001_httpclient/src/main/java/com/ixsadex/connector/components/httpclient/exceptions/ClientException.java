/*
 * Checked exception that pairs a message and an optional cause with an integer status, which
 * status() returns. The constructor is private, so instances come only from the static factories.
 * The factories without a status argument use 500.
 */
package com.ixsadex.connector.components.httpclient.exceptions;

public class ClientException extends Exception {
  private final int status;

  private ClientException(String message, Throwable cause, int status) {
    super(message, cause);
    this.status = status;
  }

  /**
   * Formats the message from its parts: a url of /a, status 404 and a null message give "url=/a,
   * status=404". A non-null message goes between the url and the status.
   */
  public static ClientException create(String url, int status, String message) {
    if (message != null) {
      message = String.format("url=%s, message=%s, status=%d", url, message, status);
    } else {
      message = String.format("url=%s, status=%d", url, status);
    }
    return new ClientException(message, null, status);
  }

  public static ClientException create(String message, int status, Throwable cause) {
    return new ClientException(message, cause, status);
  }

  public static ClientException create(String message, Throwable cause) {
    return new ClientException(message, cause, 500);
  }

  public static ClientException create(String message) {
    return new ClientException(message, null, 500);
  }

  public int status() {
    return status;
  }
}
