/*
 * Wires the JDBC fetcher's services for Guice. Each interface is bound to one implementation or
 * provider in singleton scope, so within one injector the data source, driver path, connection
 * pool, resolvers and client are each created at most once and shared by everything that injects
 * them.
 */
package com.ixsadex.connector.plugins.jdbc.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.jdbc.client.Client;
import com.ixsadex.connector.plugins.jdbc.client.DefaultClient;
import com.ixsadex.connector.plugins.jdbc.client.column.ColumnResolver;
import com.ixsadex.connector.plugins.jdbc.client.column.DefaultColumnResolver;
import com.ixsadex.connector.plugins.jdbc.client.connection.ConnectionPool;
import com.ixsadex.connector.plugins.jdbc.client.connection.DefaultConnectionPool;
import com.ixsadex.connector.plugins.jdbc.client.connection.datasource.JdbcDataSource;
import com.ixsadex.connector.plugins.jdbc.client.nestedquery.DefaultNestedQueryResolver;
import com.ixsadex.connector.plugins.jdbc.client.nestedquery.NestedQueryResolver;
import com.ixsadex.connector.plugins.jdbc.client.object.DefaultObjectResolver;
import com.ixsadex.connector.plugins.jdbc.client.object.ObjectResolver;
import com.ixsadex.connector.plugins.jdbc.inject.provider.DriverPath;
import com.ixsadex.connector.plugins.jdbc.inject.provider.DriverPathProvider;
import com.ixsadex.connector.plugins.jdbc.inject.provider.JdbcDataSourceFactory;

public class FetcherModule extends AbstractModule {
  
  @Override
  protected void configure() {

    // Singleton scope on a provider means JdbcDataSourceFactory.get(), which loads the drivers and
    // builds a Hikari pool, runs at most once per injector.
    bind(JdbcDataSource.class).toProvider(JdbcDataSourceFactory.class).in(Singleton.class);
    // DriversDownloader reads this DriverPath in its constructor, so its downloads use the folder
    // resolved at that moment.
    bind(DriverPath.class).toProvider(DriverPathProvider.class).in(Singleton.class);
    bind(ConnectionPool.class).to(DefaultConnectionPool.class).in(Singleton.class);
    bind(ColumnResolver.class).to(DefaultColumnResolver.class).in(Singleton.class);
    bind(NestedQueryResolver.class).to(DefaultNestedQueryResolver.class).in(Singleton.class);
    bind(ObjectResolver.class).to(DefaultObjectResolver.class).in(Singleton.class);
    bind(Client.class).to(DefaultClient.class).in(Singleton.class);
  }

}
