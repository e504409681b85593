/*
 * Builds the AEM connector plugin with AEMConfig as its configuration type. It registers one
 * fetcher under the name "content" and a configuration validator, and both are wired by the same
 * Guice module. That module binds the config wrapper, HTTP client, OAuth handler, service, ACL
 * provider, resolver and processor.
 */
package com.ixsadex.connector.plugins.aem;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.aem.client.AEMClient;
import com.ixsadex.connector.plugins.aem.client.OAuthAuthorization;
import com.ixsadex.connector.plugins.aem.config.AEMConfig;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;
import com.ixsadex.connector.plugins.aem.data.ACLProvider;
import com.ixsadex.connector.plugins.aem.data.AEMService;
import com.ixsadex.connector.plugins.aem.data.DataResolver;
import com.ixsadex.connector.plugins.aem.fetcher.AEMFetcher;
import com.ixsadex.connector.plugins.aem.fetcher.AEMProcessor;
import com.ixsadex.connector.plugins.aem.validation.ConfigurationValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import javax.inject.Singleton;

/**
 * Connector plugin that fetches content from an AEM server.
 */
public class AEMPlugin implements ConnectorPluginProvider {
  @Override
  public ConnectorPlugin get() {
    // One module instance is passed to both the fetcher and the validator, so each of them is
    // built from the same set of bindings.
    Module contentFetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // Singleton scope gives one instance per injector. That instance's client, connection pool
        // and OAuth token are therefore shared by every object that injects them.
        bind(ConfigWrapper.class).in(Singleton.class);
        bind(AEMClient.class).in(Singleton.class);
        bind(AEMService.class).in(Singleton.class);
        bind(ACLProvider.class).in(Singleton.class);
        bind(DataResolver.class).in(Singleton.class);
        bind(AEMProcessor.class).in(Singleton.class);
        bind(OAuthAuthorization.class).in(Singleton.class);
      }
    };
    return ConnectorPlugin.builder(AEMConfig.class)
        .withFetcher(
            "content",
            AEMFetcher.class,
            contentFetchModule)
        .withValidator(ConfigurationValidator.class, contentFetchModule)
        .build();
  }
}
