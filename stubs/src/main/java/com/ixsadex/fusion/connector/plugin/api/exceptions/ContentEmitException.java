// Stand-in for the connector host's plugin API: thrown when content cannot be emitted (unchecked).
package com.ixsadex.fusion.connector.plugin.api.exceptions;

public class ContentEmitException extends RuntimeException {

  public ContentEmitException(String message) {
    super(message);
  }

  public ContentEmitException(String message, Throwable cause) {
    super(message, cause);
  }
}
