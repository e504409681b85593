/*
 * Assembles the Box connector plugin from its config type, one fetcher registered as "content", a
 * configuration validator and a fixed security spec. The fetcher gets a combined injection module
 * that carries both the fetcher bindings and the processor bindings, while the validator gets only
 * the fetcher bindings.
 */
package com.ixsadex.connector.plugins.box;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.fetcher.BoxContentFetcher;
import com.ixsadex.connector.plugins.box.fetcher.validation.ConfigurationValidator;
import com.ixsadex.connector.plugins.box.inject.FetcherModule;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxConnectorPlugin implements ConnectorPluginProvider {
  private static final Logger logger = LoggerFactory.getLogger(BoxConnectorPlugin.class);
  private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.box.fetcher.processors";

  @Override
  public ConnectorPlugin get() {
    logger.info("Creating ConnectorPlugin Instance");

    final Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);
    // Installs FetcherModule together with the processor module so the content fetcher's injector
    // sees both. The validator below receives its own separate FetcherModule instance, without the
    // processor bindings.
    Module pluginFetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new FetcherModule());
        install(processorModule);
      }
    };

    return ConnectorPlugin.builder(BoxConfig.class)
        .withFetcher("content", BoxContentFetcher.class, pluginFetchModule)
        .withValidator(ConfigurationValidator.class, new FetcherModule())
        .withSecuritySpec(sf -> sf.staticSpec(spec -> spec.withPrincipal("principal_s")))
        .build();
  }
}
