/*
 * Extends IOException so it can pass through InputStream methods while carrying an ErrorCode, such
 * as a StreamErrorCode, that callers read back with errorCode().
 */
package com.ixsadex.connector.plugins.s3.exception.stream;

import com.ixsadex.connector.plugins.s3.exception.errorcode.ErrorCode;

import java.io.IOException;

/**
 * A failure while reading an object's content stream.
 */
public class StreamIOException extends IOException {

  private final ErrorCode errorCode;

  public StreamIOException(String message, ErrorCode errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode errorCode() {
    return errorCode;
  }
}
