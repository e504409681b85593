/*
 * Returns a fresh Guava ImmutableMap builder for assembling string-to-string maps.
 */
package com.ixsadex.connector.plugins.sitecore.client;

import com.google.common.collect.ImmutableMap;

public class SiteCoreParamBuilder {
  public static ImmutableMap.Builder<String, String> builder() {
    return new ImmutableMap.Builder<>();
  }
}
