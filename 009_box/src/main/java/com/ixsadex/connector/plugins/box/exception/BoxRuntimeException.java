/*
 * Unchecked twin of BoxException with the same builder, but no shared type. Converting one to the
 * other means passing it as the exception and setting errorCode by hand, since nothing here copies
 * the code over.
 */
package com.ixsadex.connector.plugins.box.exception;

import com.ixsadex.connector.plugins.box.exception.code.ErrorCode;

/**
 * Unchecked form of {@link BoxException}, for lambdas, iterators and cache loaders.
 */
public class BoxRuntimeException extends RuntimeException {

  /**
   * Null when the builder never set one, so callers check before switching on it.
   */
  private final ErrorCode errorCode;

  private BoxRuntimeException(final String message, final Throwable cause, final ErrorCode errorCode) {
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
     * Each call makes a new instance; the builder keeps its values and can be reused.
     */
    public BoxRuntimeException build() {
      return new BoxRuntimeException(message, exception, errorCode);
    }
  }
}
