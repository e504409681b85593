/*
 * Builds the JAX-RS client used for SiteCore calls from the connector configuration. Timeouts and
 * proxy settings are passed straight through, while the connection-pool settings are first
 * assembled into a separate properties model. The client gets Jackson support, logging under the
 * SiteCoreClient name and buffered request bodies. A configuration failure is logged and get()
 * returns null instead of throwing.
 */
package com.ixsadex.connector.plugins.sitecore.client.http;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.components.httpclient.HttpClientBuilder;
import com.ixsadex.connector.components.httpclient.config.ConnectionsConfig;
import com.ixsadex.connector.components.httpclient.configurator.ConfigurationException;
import com.ixsadex.connector.plugins.sitecore.client.SiteCoreClient;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.fusion.schema.ModelGenerator;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteCoreHttpClientProvider implements Provider<Client> {
  
  private static final Logger logger = LoggerFactory.getLogger(SiteCoreHttpClientProvider.class);
  
  private final SiteCoreConfig sitecoreConfig;
  
  @Inject
  public SiteCoreHttpClientProvider(SiteCoreConfig sitecoreConfig) {
    this.sitecoreConfig = sitecoreConfig;
  }
  
  @Override
  public Client get() {
    try {
      // BUFFERED makes Jersey buffer each request entity, so its length is known before sending
      // instead of it being streamed in chunks.
      return HttpClientBuilder.builder(sitecoreConfig.properties().timeouts(), createConnectionsConfig())
          .withJacksonFeature()
          .withLoggingFeature(SiteCoreClient.class.getSimpleName())
          .withRequestEntityProcessing(RequestEntityProcessing.BUFFERED)
          .withProxyProperties(sitecoreConfig.properties().proxyProperties())
          .build();
    } catch (ConfigurationException e) {
      logger.error("Problem creating the client", e);
      return null;
    }
  }
  
  private ConnectionsConfig.Properties createConnectionsConfig() {
    // maxPerRoute is tied to the fetch thread count; for example, 4 fetch threads and
    // maxConnections 10 give a pool of 10 connections with at most 4 per route.
    return ModelGenerator.generate(
        ConnectionsConfig.Properties.class,
        ImmutableMap.of(
            "ignoreSSLValidationExceptions", sitecoreConfig.properties().connections().ignoreSSLValidationExceptions(),
            "maxConnections", sitecoreConfig.properties().connections().maxConnections(),
            "maxPerRoute", sitecoreConfig.coreProperties().fetchSettings().numFetchThreads()
        )
    );
  }
}
