package com.ixsadex.connector.couchbase;

import com.google.inject.AbstractModule;
import com.ixsadex.connector.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;

import javax.inject.Inject;

import org.pf4j.PluginWrapper;

public class CouchBasePlugin extends ConnectorPluginModule {

  @Inject
  public CouchBasePlugin(PluginWrapper wrapper) {
    super(wrapper);
  }

  @Override
  public ConnectorPlugin getConnectorPlugin() { // Maps Config, Fetcher, and Validator components to Fusion bindings
    // Shared by the fetcher and the validator below, so both resolve CouchBaseClient through the
    // same provider binding.
    AbstractModule nonGenModule = new AbstractModule() {
      @Override
      protected void configure() { // Configures bindings (can configure both Guice dependencies or inject instances)
        // No scope is set, so Guice calls the provider for every injection and each component gets
        // its own client.
        bind(CouchBaseClient.class).toProvider(CouchBaseClientProvider.class);
      }
    };

    return builder(CouchBaseConfig.class)
        .withFetcher("content", CouchBaseContentFetcher.class, nonGenModule) // Fetcher id, fetcher impl, non-generic module
        .withValidator(CouchBaseValidationComponent.class, nonGenModule) // Tells Fusion where validation component impl is located
        .build();
  }

}
