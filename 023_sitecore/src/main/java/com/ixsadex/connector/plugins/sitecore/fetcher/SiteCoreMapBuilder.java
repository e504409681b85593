/*
 * Supplies fresh String-to-Object ImmutableMap builders for the fetcher's metadata maps.
 */
package com.ixsadex.connector.plugins.sitecore.fetcher;

import com.google.common.collect.ImmutableMap;

public class SiteCoreMapBuilder {
  
  public static ImmutableMap.Builder<String, Object> builder() {
    return new ImmutableMap.Builder<>();
  }
}
