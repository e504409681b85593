/*
 * Holds the three mutable objects that ApacheClientConfigurator uses to assemble its client: the
 * credentials provider, the request config builder and the JAX-RS client builder. It is handed to
 * each configurator. The getters return the references it was created with, so anything a
 * configurator sets through them goes directly into the client being built.
 */
package com.ixsadex.connector.components.httpclient.http.apache.configurator;

import com.ixsadex.connector.components.httpclient.configurator.ConfiguratorContext;

import javax.ws.rs.client.ClientBuilder;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class ApacheConfiguratorContext implements ConfiguratorContext {

  private final BasicCredentialsProvider credentialsProvider;
  private final RequestConfig.Builder requestConfig;
  private final ClientBuilder clientBuilder;

  private ApacheConfiguratorContext(BasicCredentialsProvider credentialsProvider, RequestConfig.Builder requestConfig, ClientBuilder clientBuilder) {
    this.credentialsProvider = credentialsProvider;
    this.requestConfig = requestConfig;
    this.clientBuilder = clientBuilder;
  }

  /**
   * The only way to create an instance, since the constructor is private.
   */
  public static ApacheConfiguratorContext create(BasicCredentialsProvider credentialsProvider, RequestConfig.Builder requestConfig, ClientBuilder clientBuilder) {
    return new ApacheConfiguratorContext(credentialsProvider, requestConfig, clientBuilder);
  }

  public BasicCredentialsProvider getCredentialsProvider() {
    return credentialsProvider;
  }

  public RequestConfig.Builder getRequestConfig() {
    return requestConfig;
  }

  public ClientBuilder getClientBuilder() {
    return clientBuilder;
  }
}
