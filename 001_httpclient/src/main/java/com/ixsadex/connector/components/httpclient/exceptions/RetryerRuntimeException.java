/*
 * Unchecked exception that wraps any throwable as its cause.
 */
package com.ixsadex.connector.components.httpclient.exceptions;

public class RetryerRuntimeException extends RuntimeException {
  public RetryerRuntimeException(Throwable t) {
    super(t);
  }
}
