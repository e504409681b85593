package com.ixsadex.connector.plugins.ftp.exceptions;

/**
 * Failure of a client operation (listing, download, path check), after any retries.
 */
public class FtpClientException extends Exception {

  public FtpClientException(String message) {
    super(message);
  }

  public FtpClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
