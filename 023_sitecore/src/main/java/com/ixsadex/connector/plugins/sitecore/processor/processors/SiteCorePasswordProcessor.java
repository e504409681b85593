package com.ixsadex.connector.plugins.sitecore.processor.processors;

/**
 * A password is never indexed.
 */
public class SiteCorePasswordProcessor implements SiteCoreFieldProcessor {
  @Override
  public Object process(Object value) {
    return null;
  }
}
