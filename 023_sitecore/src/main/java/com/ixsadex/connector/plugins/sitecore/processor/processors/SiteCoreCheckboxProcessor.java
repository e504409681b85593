package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * A checkbox is stored as "1" when checked and "" (or nothing) when not: true or false.
 */
public class SiteCoreCheckboxProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    if (value instanceof Boolean) {
      return value;
    }
    return "1".equals(SiteCoreFieldProcessor.text(value));
  }
}
