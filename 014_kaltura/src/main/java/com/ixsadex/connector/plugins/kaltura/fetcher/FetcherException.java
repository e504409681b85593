/*
 * Unchecked exception carrying a message and cause, thrown when the XML parser cannot be
 * configured.
 */
package com.ixsadex.connector.plugins.kaltura.fetcher;

public class FetcherException extends RuntimeException {

  public FetcherException(String message, Throwable cause) {
    super(message, cause);
  }

}
