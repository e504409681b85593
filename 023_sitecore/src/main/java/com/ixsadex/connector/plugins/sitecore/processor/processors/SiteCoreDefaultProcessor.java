package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * Text and other values are indexed as they are sent.
 */
public class SiteCoreDefaultProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    return value;
  }
}
