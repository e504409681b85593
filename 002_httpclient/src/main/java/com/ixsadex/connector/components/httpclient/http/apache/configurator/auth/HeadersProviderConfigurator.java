/*
 * Registers on the shared JAX-RS client builder the feature that HttpHeaderHandlerFeature.create
 * builds from the given HeadersProvider. It touches neither the credentials provider nor the
 * request config, only the client builder.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator.auth;

import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.features.HeadersProvider;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.ApacheConfiguratorContext;
import com.ixsadex.connector.components.httpclient.http.headers.HttpHeaderHandlerFeature;

public class HeadersProviderConfigurator implements Configurator<ApacheConfiguratorContext> {

  private final HeadersProvider headersProvider;

  public HeadersProviderConfigurator(HeadersProvider headersProvider) {
    this.headersProvider = headersProvider;
  }

  @Override
  public void configure(ApacheConfiguratorContext context) {
    // A new feature is created on every configure call and is registered before build creates the
    // client.
    context.getClientBuilder().register(HttpHeaderHandlerFeature.create(headersProvider));
  }
}
