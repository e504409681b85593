/*
 * Checked exception for SiteCore failures that carries the HTTP response status and appends it to
 * every message.
 */
package com.ixsadex.connector.plugins.sitecore.exception;

public class SiteCoreException extends Exception {
  
  private final int responseStatus;
  
  public SiteCoreException(final String message, final int responseStatus) {
    super(message);
    this.responseStatus = responseStatus;
  }
  
  public SiteCoreException(final String message, final Throwable cause, final int responseStatus) {
    super(message, cause);
    this.responseStatus = responseStatus;
  }
  
  public SiteCoreException(final Throwable cause, final int responseStatus) {
    super(cause);
    this.responseStatus = responseStatus;
  }
  
  public int getResponseStatus() {
    return responseStatus;
  }
  
  @Override
  public String getMessage() {
    // For example, message "Login failed" with status 401 gives "Login failed, status code:
    // {401}"; with only a cause, the text before the comma is the cause's toString().
    return String.format("%s, status code: {%s}", super.getMessage(), responseStatus);
  }
}
