package com.ixsadex.connector.plugins.ftp;

import com.google.inject.AbstractModule;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.fetcher.FtpFetcher;
import com.ixsadex.connector.plugins.ftp.inject.FetcherModule;
import com.ixsadex.connector.plugins.ftp.validation.ConfigurationValidator;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * Plugin class for the FTP Connector.
 * <p>
 *  This class is responsible for setting up the connector plugin, including configuration validation,
 *  fetcher creation, and processor initialization.
 */
@Slf4j
public class FTPConnectorPlugin implements ConnectorPluginProvider {

  /**
   * Package name handed to ProcessorModule. It has to match the package where the fetcher
   * processor classes live.
   */
  private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.ftp.fetcher.processors";

  @Override
  public ConnectorPlugin get() {
    log.info("Creating ConnectorPlugin Instance");

    //Get all modules instances and register here
    var processorModule = new ProcessorModule(PROCESSOR_PACKAGE);

    // This bundles the fetcher bindings with the processor bindings for the content fetcher. The
    // validator below gets its own FetcherModule instance only, without the processor module.
    var pluginFetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        install(new FetcherModule());
        install(processorModule);
      }
    };

    return ConnectorPlugin.builder(FtpConfig.class)
        .withFetcher("content", FtpFetcher.class, pluginFetchModule)
        .withValidator(ConfigurationValidator.class, new FetcherModule())
        .build();
  }
}
