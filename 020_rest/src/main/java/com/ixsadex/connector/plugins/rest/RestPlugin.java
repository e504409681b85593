/*
 * Builds the REST connector plugin, keyed to RestConfig, with a "content" fetcher and a config
 * validator. One Guice module combines the fetcher bindings with a processor module made from a
 * fixed package name, and both components are given that module.
 */
package com.ixsadex.connector.plugins.rest;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.fetcher.RestFetcher;
import com.ixsadex.connector.plugins.rest.inject.FetcherModule;
import com.ixsadex.connector.plugins.rest.validator.RestConfigValidator;
import com.ixsadex.connectors.components.injector.ProcessorModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestPlugin implements ConnectorPluginProvider {
    private static final String PROCESSOR_PACKAGE = "com.ixsadex.connector.plugins.rest.fetcher.processors";

    @Override
    public ConnectorPlugin get() {
        log.info("Creating ConnectorPlugin Instance");
        Module processorModule = new ProcessorModule(PROCESSOR_PACKAGE);

        // This single module instance is passed to both withFetcher and withValidator, so the
        // fetcher and the validator are built from the same FetcherModule and processor bindings.
        Module pluginFetchModule = new AbstractModule() {
            @Override
            protected void configure() {
                install(new FetcherModule());
                install(processorModule);
            }
        };

        return ConnectorPlugin.builder(RestConfig.class)
                .withFetcher("content", RestFetcher.class, pluginFetchModule)
                .withValidator(RestConfigValidator.class, pluginFetchModule)
                .build();
    }
}
