/*
 * Unchecked counterpart of the parser exception. Both constructors are private, so it is built
 * only through the static create factories.
 */
package com.ixsadex.connector.plugins.rest.exception;

public class RestParserRuntimeException extends RuntimeException {

  private RestParserRuntimeException(Throwable throwable, String message) {
    super(message, throwable);
  }

  private RestParserRuntimeException(String message) {
    super(message);
  }

  /**
   * Takes the cause before the message and passes them to the superclass in swapped order.
   */
  public static RestParserRuntimeException create(Throwable throwable, String message) {
    return new RestParserRuntimeException(throwable, message);
  }

  public static RestParserRuntimeException create(String message) {
    return new RestParserRuntimeException(message);
  }
}
