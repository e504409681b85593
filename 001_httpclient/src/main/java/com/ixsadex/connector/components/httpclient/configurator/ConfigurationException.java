/*
 * Checked exception that is always built from a message together with a cause.
 */
package com.ixsadex.connector.components.httpclient.configurator;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
