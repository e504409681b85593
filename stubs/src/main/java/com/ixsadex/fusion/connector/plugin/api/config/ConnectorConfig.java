// Stand-in for the connector host's plugin API: the root of every datasource configuration.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

public interface ConnectorConfig<P extends ConnectorPluginProperties> extends Model {

  /** The datasource id. */
  String id();

  /** The datasource's content collection. */
  String collectionId();

  P properties();

  CoreConfig coreProperties();

  boolean diagnosticLogging();
}
