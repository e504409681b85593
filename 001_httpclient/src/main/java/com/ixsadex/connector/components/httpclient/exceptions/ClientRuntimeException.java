package com.ixsadex.connector.components.httpclient.exceptions;

/**
 * Unchecked client failure, e.g. an unknown host or a runtime error inside a send.
 */
public class ClientRuntimeException extends RuntimeException {
  public ClientRuntimeException(Throwable cause) {
    super(cause);
  }

  public ClientRuntimeException(String message) {
    super(message);
  }

  public ClientRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
