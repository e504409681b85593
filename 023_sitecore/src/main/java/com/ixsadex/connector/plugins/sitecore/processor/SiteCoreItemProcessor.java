package com.ixsadex.connector.plugins.sitecore.processor;

import java.util.Map;

/**
 * Turns one item into the fields of its document; nested maps are flattened by the caller.
 */
public interface SiteCoreItemProcessor {
  Map<String, Object> process();
}
