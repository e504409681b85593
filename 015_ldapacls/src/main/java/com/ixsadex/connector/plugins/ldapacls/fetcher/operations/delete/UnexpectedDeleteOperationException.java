/*
 * Unchecked wrapper for delete failures whose cause is not an IOException.
 */
package com.ixsadex.connector.plugins.ldapacls.fetcher.operations.delete;

public class UnexpectedDeleteOperationException extends RuntimeException {
  public UnexpectedDeleteOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
