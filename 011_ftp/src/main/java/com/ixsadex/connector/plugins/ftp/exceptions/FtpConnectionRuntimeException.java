package com.ixsadex.connector.plugins.ftp.exceptions;

/**
 * Unchecked exception for FTP operations.
 */
public class FtpConnectionRuntimeException extends RuntimeException {

  /**
   * Constructs a new {@code FtpConnectionRuntimeException} with the specified
   * detail message and cause.
   *
   * @param message the detail message
   * @param cause   the underlying cause of the exception
   */
  public FtpConnectionRuntimeException(String message, Throwable cause) {
    // Lets a failure with its cause pass through methods that cannot declare checked exceptions.
    super(message, cause);
  }
}
