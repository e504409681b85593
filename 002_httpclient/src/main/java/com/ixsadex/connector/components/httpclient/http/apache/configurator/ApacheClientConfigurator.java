/*
 * Builds a Jersey JAX-RS client that sends requests through the Apache HttpClient connector, with
 * credentials, request settings and extra providers supplied by pluggable configurators. The
 * constructor prepares a credentials provider, a request config builder that prefers Digest then
 * Basic, and a redirect strategy hook. registerConfigurator collects configurators in order. build
 * wraps those shared objects in one context, lets each configurator change them, then passes the
 * credentials provider and the built request config to the connector as properties.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator;

import com.google.common.collect.Lists;
import com.ixsadex.connector.components.httpclient.HttpClientConfigurator;
import com.ixsadex.connector.components.httpclient.configurator.ConfigurationException;
import com.ixsadex.connector.components.httpclient.configurator.Configurator;
import com.ixsadex.connector.components.httpclient.http.apache.configurator.request.redirect.CustomRedirectStrategy;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.apache.connector.ApacheHttpClientBuilderConfigurator;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheClientConfigurator implements HttpClientConfigurator<Client, ApacheConfiguratorContext> {

  private static final Logger logger = LoggerFactory.getLogger(ApacheClientConfigurator.class);

  /**
   * Declared as the concrete JerseyClientBuilder because the constructor casts it to reach its
   * configuration and install the Apache connector.
   */
  private final ClientBuilder builder = new JerseyClientBuilder();
  private final BasicCredentialsProvider credentialsProvider;
  private final RequestConfig.Builder requestConfig;
  /**
   * Kept in registration order, which is the order build runs them. A later configurator can
   * override earlier settings, for example the preferred-scheme list.
   */
  private final List<Configurator<ApacheConfiguratorContext>> configurators;

  /**
   * The Apache connector is installed here so that the jersey.config.apache.client properties set
   * in build are read by the connector.
   */
  public ApacheClientConfigurator() {
    ((JerseyClientBuilder) builder).getConfiguration().connectorProvider(new ApacheConnectorProvider());
    this.credentialsProvider = new BasicCredentialsProvider();
    this.requestConfig = RequestConfig.custom();
    // Default preference is Digest before Basic. An NTLM configurator replaces this whole list.
    this.requestConfig.setTargetPreferredAuthSchemes(Lists.newArrayList(AuthSchemes.DIGEST, AuthSchemes.BASIC));
    // Jersey's Apache connector takes the redirect strategy through a client builder configurator.
    this.builder.register((ApacheHttpClientBuilderConfigurator) clientBuilder ->
        clientBuilder.setRedirectStrategy(new CustomRedirectStrategy()));
    // Starts empty, so build with no registrations yields a client with only the defaults set
    // here.
    this.configurators = new ArrayList<>();
  }

  @Override
  public HttpClientConfigurator<Client, ApacheConfiguratorContext> registerConfigurator(Configurator<ApacheConfiguratorContext> configurator) {
    // A null configurator is ignored. Returning this keeps chained calls working.
    if (configurator == null) {
      return this;
    }
    configurators.add(configurator);
    logger.debug("Configurator registered: [{}]", configurator.getClass().getName());
    return this;
  }

  @Override
  public Client build() throws ConfigurationException {
    // The context holds the same provider, request config builder and client builder used below,
    // so every configurator change reaches the client.
    ApacheConfiguratorContext context = ApacheConfiguratorContext.create(credentialsProvider, requestConfig, builder);
    for (Configurator<ApacheConfiguratorContext> configurator : configurators) {
      configurator.configure(context);
    }
    // requestConfig.build() is taken only after all configurators have run, so their scheme
    // changes are included. Calling build twice reruns every configurator against the same,
    // already changed objects.
    return builder
            .property("jersey.config.apache.client.credentialsProvider", credentialsProvider)
            .property("jersey.config.apache.client.requestConfig", requestConfig.build())
            .build();
  }
}
