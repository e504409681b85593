/*
 * Holds one fetched document for emitting: a content stream plus field and metadata maps, kept
 * exactly as passed to the constructor and returned by the getters.
 */
package com.ixsadex.connector.plugins.web.fetcher.web;

import java.io.InputStream;
import java.util.Map;

/**
 * A fetched document to emit as content, with its fields and metadata.
 */
public class NewDocument implements DataToEmit {

  private final InputStream content;
  private final Map<String, Object> fields;
  private final Map<String, Object> metadata;

  public NewDocument(InputStream content, Map<String, Object> fields, Map<String, Object> metadata) {
    this.content = content;
    this.fields = fields;
    this.metadata = metadata;
  }

  /**
   * Same stream on every call, so reading it once consumes it.
   */
  public InputStream getContent() {
    return content;
  }

  public Map<String, Object> getFields() {
    return fields;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }
}
