package com.ixsadex.connector.plugins.s3.exception;

import com.ixsadex.connector.plugins.s3.exception.errorcode.ErrorCode;

/**
 * An S3 failure where no checked exception can be thrown: client creation and content suppliers.
 */
public class S3RuntimeException extends RuntimeException {

  private final ErrorCode errorCode;

  public S3RuntimeException(String message, ErrorCode errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode errorCode() {
    return errorCode;
  }
}
