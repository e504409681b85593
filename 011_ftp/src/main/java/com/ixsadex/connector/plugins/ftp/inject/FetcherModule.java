/*
 * Guice module that binds Client to ClientProvider in singleton scope, so each injector builds one
 * Client from the configured protocol.
 */
package com.ixsadex.connector.plugins.ftp.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connector.plugins.ftp.inject.provider.ClientProvider;

public class FetcherModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(Client.class).toProvider(ClientProvider.class).in(Singleton.class);
  }
}
