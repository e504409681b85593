/*
 * Opens SQL Server JDBC connections from the SiteCore database settings. It fills the configured
 * URL template, logs the target, loads the driver and asks DriverManager for a new connection on
 * each get.
 */
package com.ixsadex.connector.plugins.sitecore.sql;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for providing SQL Connection
 */
public class DefaultConnectionProvider implements ConnectionProvider {

  private static final Logger logger = LoggerFactory.getLogger(DefaultConnectionProvider.class);

  private final SiteCoreConfig.Properties properties;

  @Inject
  public DefaultConnectionProvider(SiteCoreConfig sitecoreConfig) {
    this.properties = sitecoreConfig.properties();
  }

  @Override
  public Connection get() {
    // String.format fills the template with host, port and database name in that order, so the
    // template's placeholders must follow that order.
    String connectionUrl = String.format(properties.databaseProperties().sitecoreDatabaseUrl(),
        properties.databaseProperties().sitecoreDatabaseHost(),
        properties.databaseProperties().sitecoreDatabasePort(),
        properties.databaseProperties().sitecoreDatabaseName());

    String userName = properties.databaseProperties().sitecoreDatabaseUsername();
    String password = properties.databaseProperties().sitecoreDatabasePassword();
    boolean nullPass = Strings.isNullOrEmpty(password);

    // Only whether the password is null or empty is logged, never its text.
    logger.info("DataBase connection url={}, user={}/{}", connectionUrl, userName, nullPass);

    try {
      Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
      return DriverManager.getConnection(connectionUrl, userName, password);
    } catch (SQLException e) {
      // Provider.get cannot throw checked exceptions, so SQL failures are rethrown unchecked.
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Could not find the SQL Server driver class on the classpath", e);
    }
  }

}
