package com.ixsadex.connector.plugins.ftp.exceptions;

/**
 * Exception thrown when validation fails.
 */
public class FtpValidationException extends Exception {

  /**
   * Not a FtpConnectionException subtype, so handlers for connection errors do not catch it.
   */
  public FtpValidationException(String message) {
    super(message);
  }
}
