/*
 * Builds the plugin around its config type. The "content" fetcher gets a module that installs the
 * fetcher bindings and the processor module for the processors package. The validator gets only
 * the fetcher bindings, without the processor module.
 */
package com.ixsadex.connector.plugins.gcs;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.gcs.config.GCSConfig;
import com.ixsadex.connector.plugins.gcs.fetcher.GCSFetcher;
import com.ixsadex.connector.plugins.gcs.fetcher.validation.ConfigurationValidator;
import com.ixsadex.connector.plugins.gcs.providers.FetcherModule;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

/**
 * The Google Cloud Storage plugin: one "content" fetcher that walks storage, buckets and blobs
 * through the processors, and the validator that checks the JSON key.
 */
public class GCSConnectorPlugin implements ConnectorPluginProvider {

  /**
   * The package given to the processor module for the fetcher's processors, such as the blob
   * processor.
   */
  private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.gcs.fetcher.processors";

  @Override
  public ConnectorPlugin get() {
    final Module pluginFetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new FetcherModule());
        install(new ProcessorModule(PROCESSOR_PACKAGE));
      }
    };

    return ConnectorPlugin.builder(GCSConfig.class)
        .withFetcher("content", GCSFetcher.class, pluginFetchModule)
        .withValidator(ConfigurationValidator.class, new FetcherModule())
        .build();
  }
}
