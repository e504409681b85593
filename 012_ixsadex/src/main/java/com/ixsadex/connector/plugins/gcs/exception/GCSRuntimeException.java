package com.ixsadex.connector.plugins.gcs.exception;

/**
 * A Storage client that can't be had: the JSON key is unreadable or refused.
 */
public class GCSRuntimeException extends RuntimeException {

  public GCSRuntimeException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
