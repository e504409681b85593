package com.ixsadex.connector.plugins.web.fetcher.web;

/**
 * The URL could not be fetched as a document; the message says why.
 */
public class ErrorDocument implements DataToEmit {

  private final String message;

  public ErrorDocument(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
