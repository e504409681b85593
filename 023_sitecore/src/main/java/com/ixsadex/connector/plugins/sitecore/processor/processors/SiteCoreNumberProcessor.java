package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * A number field as a double; a blank or non-numeric value gives no value.
 */
public class SiteCoreNumberProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    String text = SiteCoreFieldProcessor.text(value);
    if (text == null) {
      return null;
    }
    try {
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
