/*
 * Fluent builder. The setters store the message, error code and cause and return the builder, and
 * one of the three build methods then wraps them in whichever exception type the call site can
 * throw. Any value left unset stays null.
 */
package com.ixsadex.connector.plugins.s3.exception;

import com.ixsadex.connector.plugins.s3.exception.errorcode.ErrorCode;
import com.ixsadex.connector.plugins.s3.exception.stream.StreamIOException;

/**
 * Builds the S3 exceptions: the same message, error code and cause as a checked, an unchecked or
 * a stream exception.
 */
public class S3ExceptionBuilder {

  private String message;
  private ErrorCode errorCode;
  private Throwable throwable;

  /**
   * Private, so instances come only from builder().
   */
  private S3ExceptionBuilder() {
  }

  public static S3ExceptionBuilder builder() {
    return new S3ExceptionBuilder();
  }

  public S3ExceptionBuilder message(String message) {
    this.message = message;
    return this;
  }

  public S3ExceptionBuilder errorCode(ErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  public S3ExceptionBuilder throwable(Throwable throwable) {
    this.throwable = throwable;
    return this;
  }

  public S3Exception buildException() {
    return new S3Exception(message, errorCode, throwable);
  }

  public S3RuntimeException buildRuntimeException() {
    return new S3RuntimeException(message, errorCode, throwable);
  }

  /**
   * For stream code, whose IOException signatures accept it.
   */
  public StreamIOException buildStreamException() {
    return new StreamIOException(message, errorCode, throwable);
  }
}
