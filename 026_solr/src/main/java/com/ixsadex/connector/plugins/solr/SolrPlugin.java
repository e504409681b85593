package com.ixsadex.connector.plugins.solr;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.solr.config.SolrConfig;
import com.ixsadex.connector.plugins.solr.fetcher.SolrFetcher;
import com.ixsadex.connector.plugins.solr.inject.FetcherModule;
import com.ixsadex.connector.plugins.solr.validation.SolrConfigurationValidator;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * Plugin that connects a {@code SolrFetcher} with a {@code SolrConfig} configuration to expose an interface
 * to the Connectors runtime API to discover the configuration schema and fetch target information
 * as well as provide a associated {@code Fetcher} and {@code Validation} implementation to perform
 * the fetch and validation steps for the corresponding configuration and corresponding fetch
 * information.
 *
 * <p>
 * To create an instance of this class in the Connectors Runtime API, you would use code similar to
 * <pre>
 * {@code ConnectorPluginProvider pluginProvider = new com.ixsadex.connector.plugins.solr.SolrPlugin();
 * ConnectorPlugin<?> solrPlugin = pluginProvider.get();
 * }</pre>
 *
 */
@Slf4j
public class SolrPlugin implements ConnectorPluginProvider {
  private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.solr.fetcher.processors";

  /**
   * Each call builds a new plugin with new module instances; nothing is cached between calls.
   */
  @Override
  public ConnectorPlugin get() {
    log.info("Creating ConnectorPlugin Instance");

    // Processor bindings are tied to this package and installed only in the fetcher's module, so
    // the validator below never receives them.
    final Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);

    // Fetcher and processor bindings are merged into one module because withFetcher takes a single
    // module.
    final Module pluginFetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new FetcherModule());
        install(processorModule);
      }
    };

    // The fetcher is registered under the name "content". The validator gets its own FetcherModule
    // instance, not pluginFetchModule.
    return ConnectorPlugin.builder(SolrConfig.class)
        .withFetcher("content", SolrFetcher.class, pluginFetchModule)
        .withValidator(SolrConfigurationValidator.class, new FetcherModule())
        .build();
  }
}
