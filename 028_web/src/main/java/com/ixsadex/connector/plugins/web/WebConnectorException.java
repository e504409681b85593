/*
 * Unchecked exception carrying a message and, optionally, the Throwable that caused it.
 */
package com.ixsadex.connector.plugins.web;

public class WebConnectorException extends RuntimeException {
  public WebConnectorException(String msg) {
    super(msg);
  }

  public WebConnectorException(String msg, Throwable e) {
    super(msg, e);
  }
}
