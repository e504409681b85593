package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * A tristate is stored as "1" (yes), "0" (no) or "" (left to the default): true, false or no
 * value.
 */
public class SiteCoreTristageProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    String text = SiteCoreFieldProcessor.text(value);
    if ("1".equals(text)) {
      return true;
    }
    if ("0".equals(text)) {
      return false;
    }
    return null;
  }
}
