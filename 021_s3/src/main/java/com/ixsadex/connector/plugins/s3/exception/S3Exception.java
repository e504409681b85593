package com.ixsadex.connector.plugins.s3.exception;

import com.ixsadex.connector.plugins.s3.exception.errorcode.ErrorCode;

/**
 * A failed S3 request. The cause is the SDK's exception, so callers can tell a missing key apart.
 */
public class S3Exception extends Exception {

  private final ErrorCode errorCode;

  public S3Exception(String message, ErrorCode errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode errorCode() {
    return errorCode;
  }
}
