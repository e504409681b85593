/*
 * Checked exception for FTP connection errors that may carry the server's numeric reply code;
 * constructors taking an int set it, the others leave it null.
 */
package com.ixsadex.connector.plugins.ftp.exceptions;

/**
 * Base exception for all FTP connection-related errors.
 * Optionally includes the FTP reply code.
 */
public class FtpConnectionException extends Exception {

  /**
   * Boxed so null can mean no code; unboxing getReplyCode when hasReplyCode is false throws
   * NullPointerException.
   */
  private final Integer replyCode;

  public FtpConnectionException(String message) {
    super(message);
    this.replyCode = null;
  }

  public FtpConnectionException(String message, Throwable cause) {
    super(message, cause);
    this.replyCode = null;
  }

  public FtpConnectionException(String message, int replyCode) {
    super(message);
    this.replyCode = replyCode;
  }

  public FtpConnectionException(String message, int replyCode, Throwable cause) {
    super(message, cause);
    this.replyCode = replyCode;
  }

  public Integer getReplyCode() {
    return replyCode;
  }

  public boolean hasReplyCode() {
    return replyCode != null;
  }
}
