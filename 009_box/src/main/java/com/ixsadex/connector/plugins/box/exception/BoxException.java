/*
 * The constructor is private, so this exception is built only through its Builder. Exception,
 * message and errorCode can be set in any order, and build passes message and cause to Exception.
 * Unset parts stay null, so errorCode() and getMessage() may both return null.
 */
package com.ixsadex.connector.plugins.box.exception;

import com.ixsadex.connector.plugins.box.exception.code.ErrorCode;

/**
 * Checked failure of a Box call; the error code (optional) tells what kind of failure it was.
 */
public class BoxException extends Exception {

  private final ErrorCode errorCode;

  private BoxException(final String message, final Throwable cause, final ErrorCode errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode errorCode() {
    return errorCode;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Throwable exception;
    private String message;
    private ErrorCode errorCode;

    public Builder exception(final Throwable exception) {
      this.exception = exception;
      return this;
    }

    public Builder message(final String message) {
      this.message = message;
      return this;
    }

    public Builder errorCode(final ErrorCode errorCode) {
      this.errorCode = errorCode;
      return this;
    }

    /**
     * Each call makes a new exception from the current values, so one builder can produce several.
     */
    public BoxException build() {
      return new BoxException(message, exception, errorCode);
    }
  }
}
