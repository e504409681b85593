package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * Turns the raw value of a field, as the REST service sends it, into the value to index. A null
 * result leaves the field out of the document; a map becomes one field per key.
 */
public interface SiteCoreFieldProcessor {
  Object process(Object value);

  /**
   * The value as trimmed text; null for null or blank.
   */
  static String text(Object value) {
    if (value == null) {
      return null;
    }
    String text = value.toString().trim();
    return text.isEmpty() ? null : text;
  }
}
