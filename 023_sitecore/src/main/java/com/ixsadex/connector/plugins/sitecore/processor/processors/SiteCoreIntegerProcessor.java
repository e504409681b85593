package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * An integer field as a long; a blank or non-integer value gives no value.
 */
public class SiteCoreIntegerProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    String text = SiteCoreFieldProcessor.text(value);
    if (text == null) {
      return null;
    }
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
