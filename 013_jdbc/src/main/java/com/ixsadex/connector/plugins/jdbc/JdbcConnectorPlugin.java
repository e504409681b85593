/*
 * Builds the JDBC connector plugin around a `JdbcConfig` configuration, registering a fetcher
 * named "content" and a config validator. Both get the same combined Guice module, which installs
 * the fetcher bindings plus a processor module given the fetcher processor package. Each call to
 * `get()` creates fresh module instances and a fresh plugin.
 */
package com.ixsadex.connector.plugins.jdbc;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;
import com.ixsadex.connector.plugins.jdbc.fetcher.JdbcFetcher;
import com.ixsadex.connector.plugins.jdbc.inject.FetcherModule;
import com.ixsadex.connector.plugins.jdbc.validation.ConfigValidator;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcConnectorPlugin implements ConnectorPluginProvider {

    private static final Logger logger = LoggerFactory.getLogger(JdbcConnectorPlugin.class);
    private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.jdbc.fetcher.processor";


    @Override
    public ConnectorPlugin get() {
        logger.info("Creating ConnectorPlugin Instance");
        Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);
        // The fetcher and the validator share this one module, so both are built with the same
        // fetcher and processor bindings.
        Module pluginFetchModule = new AbstractModule() {
            @Override
            protected void configure() {
                install(new FetcherModule());
                install(processorModule);
            }
        };
        return ConnectorPlugin.builder(JdbcConfig.class)
                .withFetcher("content", JdbcFetcher.class, pluginFetchModule)
                .withValidator(ConfigValidator.class, pluginFetchModule)
                .build();
    }

}
