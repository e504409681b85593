/*
 * Builds the pooled data source. It first has DriversClassLoader download any missing driver jars
 * and register them, then configures a Hikari pool from the JDBC properties and wraps it in a
 * JdbcDataSourceWrapper.
 */
package com.ixsadex.connector.plugins.jdbc.inject.provider;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.jdbc.client.connection.datasource.JdbcDataSource;
import com.ixsadex.connector.plugins.jdbc.client.connection.datasource.JdbcDataSourceWrapper;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcRuntimeException;
import com.ixsadex.connector.plugins.jdbc.inject.DriversClassLoader;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provider to initialize a {@link JdbcDataSource}. */
public class JdbcDataSourceFactory implements Provider<JdbcDataSource> {

  private static final Logger logger = LoggerFactory.getLogger(JdbcDataSourceFactory.class);
  private final JdbcConfig.Properties properties;
  private final DriversClassLoader classloader;

  @Inject
  public JdbcDataSourceFactory(JdbcConfig config, DriversClassLoader classloader) {
    this.properties = config.properties();
    this.classloader = classloader;
  }

  @Override
  public JdbcDataSource get() {
    logger.info("Loading jdbc drivers");
    try {
      // This must run before the pool is configured: load() adds the jars to the shared class
      // loader, makes it the thread's context loader and checks that the configured driver class
      // resolves there.
      classloader.load();
    } catch (ClassNotFoundException e) {
      // A missing driver becomes an unchecked error that names the driver, so injecting
      // JdbcDataSource fails instead of returning a pool without a driver.
      throw JdbcRuntimeException.create(
          String.format("Driver %s not found in classpath", properties.driver()), e);
    }

    final var config = new HikariConfig();
    config.setJdbcUrl(properties.url());
    config.setDriverClassName(properties.driver());
    // maxConnections caps how many connections the pool keeps open at once.
    config.setMaximumPoolSize(properties.maxConnections());
    // Credentials are set only when non-empty (a password only with a username); otherwise the
    // pool connects without them.
    if (!Strings.isNullOrEmpty(properties.username())) {
      config.setUsername(properties.username());
      if (!Strings.isNullOrEmpty(properties.password())) {
        config.setPassword(properties.password());
      }
    }

    return new JdbcDataSourceWrapper(new HikariDataSource(config));
  }
}
