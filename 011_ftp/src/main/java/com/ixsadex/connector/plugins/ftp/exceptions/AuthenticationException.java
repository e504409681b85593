/*
 * Reports a failed login as an FtpConnectionException that carries no reply code.
 */
package com.ixsadex.connector.plugins.ftp.exceptions;

/**
 * Authentication failure exception.
 */
public class AuthenticationException extends FtpConnectionException {
  public AuthenticationException() {
    super("Authentication failure");
  }
}
