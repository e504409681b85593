package com.ixsadex.connector.plugins.s3;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.fetcher.S3Fetcher;
import com.ixsadex.connector.plugins.s3.fetcher.validation.ConfigurationValidator;
import com.ixsadex.connector.plugins.s3.inject.FetcherModule;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The S3ConnectorPlugin class serves as an entry point for initializing and
 * configuring S3 connector plugins. It implements the ConnectorPluginProvider
 * interface and provides methods to create configured instances of the {@link ConnectorPlugin}.
 *
 * This class is responsible for defining the connector's behavior,
 * such as configuration validators, fetchers, and other relevant extensions.
 */
public class S3ConnectorPlugin implements ConnectorPluginProvider {

    private static final Logger logger = LoggerFactory.getLogger(S3ConnectorPlugin.class);
    private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.s3.fetcher.processor";

    /**
     * Provides an instance of the S3 ConnectorPlugin with its configurations, fetchers, and validators.
     * This method is responsible for building the ConnectorPlugin instance with necessary components
     * such as configuration, fetcher modules, and validators.
     *
     * @return A fully configured instance of {@link ConnectorPlugin}.
     */
    @Override
    public ConnectorPlugin get() {
        logger.info("Creating ConnectorPlugin Instance");

        // Built once and installed only into the fetcher's module; the validator below gets a
        // separate FetcherModule without the processor bindings.
        final Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);

        // Combines the fetcher bindings with the processor bindings so S3Fetcher is created from
        // one module that holds both.
        final Module pluginFetchModule = new AbstractModule() {
            @Override
            protected void configure() {
                install(new FetcherModule());
                install(processorModule);
            }
        };

        // The fetcher is registered under the name "content"; the validator has its own
        // FetcherModule instance rather than sharing pluginFetchModule.
        return ConnectorPlugin.builder(S3Config.class)
                .withFetcher("content", S3Fetcher.class, pluginFetchModule)
                .withValidator(ConfigurationValidator.class, new FetcherModule())
                .build();
    }
}
