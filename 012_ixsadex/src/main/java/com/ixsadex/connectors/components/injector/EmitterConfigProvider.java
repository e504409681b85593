/*
 * Supplies an EmitterConfig from the connector's configuration properties. When the properties
 * implement the item retry mixin, their retry section is passed on; otherwise the config gets
 * null.
 */
package com.ixsadex.connectors.components.injector;

import com.ixsadex.connectors.components.config.ItemRetryConfig;
import com.ixsadex.connectors.components.processor.EmitterConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import javax.inject.Provider;

/**
 * Builds the emitter settings from a connector configuration whose properties carry the item retry
 * mixin.
 */
public class EmitterConfigProvider implements Provider<EmitterConfig> {

  private final ConnectorConfig<?> config;

  public EmitterConfigProvider(ConnectorConfig<?> config) {
    this.config = config;
  }

  @Override
  public EmitterConfig get() {
    // Read on each get call, not at construction.
    Object properties = config.properties();
    return new EmitterConfig(properties instanceof ItemRetryConfig
        ? ((ItemRetryConfig) properties).itemRetryProperties()
        : null);
  }
}
