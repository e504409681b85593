/*
 * Checked parser exception whose constructors are private, so instances come only from the two
 * static create factories.
 */
package com.ixsadex.connector.plugins.rest.exception;

public class RestParserException extends Exception {

  private RestParserException(Throwable throwable, String message) {
    super(message, throwable);
  }

  private RestParserException(String message) {
    super(message);
  }

  /**
   * Takes the cause first, the reverse of the order in Exception's own constructor.
   */
  public static RestParserException create(Throwable throwable, String message) {
    return new RestParserException(throwable, message);
  }

  public static RestParserException create(String message) {
    return new RestParserException(message);
  }
}
