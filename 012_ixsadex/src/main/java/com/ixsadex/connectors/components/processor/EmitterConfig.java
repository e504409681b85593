package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.config.ItemRetryConfig;

/**
 * Settings a connector gives its emitters: the item retry section of its configuration, or null.
 */
public class EmitterConfig {

  private final ItemRetryConfig.Properties itemRetryProperties;

  public EmitterConfig(ItemRetryConfig.Properties itemRetryProperties) {
    this.itemRetryProperties = itemRetryProperties;
  }

  public ItemRetryConfig.Properties itemRetryProperties() {
    return itemRetryProperties;
  }
}
