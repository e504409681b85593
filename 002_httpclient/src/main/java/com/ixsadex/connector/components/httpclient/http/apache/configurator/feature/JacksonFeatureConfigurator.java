/*
 * Registers Jersey's JacksonFeature on the client builder so that the built client can read and
 * write JSON entities with Jackson. It holds no state.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.feature;

import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;

import org.glassfish.jersey.jackson.JacksonFeature;

public class JacksonFeatureConfigurator implements Configurator<ApacheConfiguratorContext> {

  @Override
  public void configure(ApacheConfiguratorContext context) {
    context.getClientBuilder().register(new JacksonFeature());
  }
}
