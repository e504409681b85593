/*
 * Validates the JDBC connector configuration in a fixed order: query and URL must be non-empty,
 * the URL must not seem to embed credentials, and then the query is really run against the
 * database. The first failing check returns a result carrying one ValidationError that names the
 * field at fault; when all checks pass, result() is returned with no errors. The live test opens a
 * data source from the injected factory, runs the configured query built with limit 5, and turns
 * each exception into a JdbConnectionValidationResult whose field depends on the exception type.
 */
package com.ixsadex.connector.plugins.jdbc.validation;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.client.connection.datasource.JdbcDataSource;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcRuntimeException;
import com.ixsadex.connector.plugins.jdbc.inject.provider.JdbcDataSourceFactory;
import com.ixsadex.connector.plugins.jdbc.input.JdbcQuery;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigValidator implements ValidationComponent {

  private static final Logger logger = LoggerFactory.getLogger(ConfigValidator.class);
  private final JdbcConfig config;
  private final JdbcDataSourceFactory jdbcDataSourceFactory;

  @Inject
  public ConfigValidator(JdbcConfig config, JdbcDataSourceFactory jdbcDataSourceFactory) {
    this.config = config;
    this.jdbcDataSourceFactory = jdbcDataSourceFactory;
  }

  /**
   * Runs various validation against the user's JDBC Connector configuration.
   *
   * @param validationContext ValidationContext for obtaining Connector details and a Resource
   *                          Reader.
   * @return ConnectorConfigValidationResult the results of the Configuration validation
   */
  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {

    // Each check returns at once, so at most one error is reported, and a config missing both
    // query and URL reports only the query.
    if (Strings.isNullOrEmpty(config.properties().query())) {
      return result(getErrorResult("query", "Query is required"));
    }
    if (Strings.isNullOrEmpty(config.properties().url())) {
      return result(getErrorResult("url", "Url is required"));
    }

    if (urlContainsCredentials()) {
      return result(getErrorResult("url", "Url must not contain username and credentials"));
    }

    JdbConnectionValidationResult result = jdbcConnectionSuccessful();
    if (!result.isConnectionSuccessful()) {
      return result(getErrorResult(result.field(), result.message()));
    }

    return result();
  }

  private boolean urlContainsCredentials() {
    String url = config.properties().url();

    // A URL containing "oracle" is flagged whenever it lacks ":@", e.g.
    // "jdbc:oracle:thin:u/p@host:1521:db" is flagged while "jdbc:oracle:thin:@host:1521:db" is
    // not.
    if (isUrlOracleAndContainCredentials(url)) {
      return true;
    }

    return urlContainsCredentials(url);
  }

  private boolean isUrlOracleAndContainCredentials(String url) {
    return url.contains("oracle") && !url.contains(":@");
  }

  private boolean urlContainsCredentials(String url) {
    String[] parts = url.split("/");

    return url.contains("user=") ||
        url.contains("password=") ||
        (parts.length >= 3 && parts[2].contains("@"));
  }

  private JdbConnectionValidationResult jdbcConnectionSuccessful() {

    // Built with limit 5 and offset 0 so the test asks for a small first page rather than the
    // whole result.
    final String query = JdbcQuery.builder()
        .query(config.properties().query())
        .limit(5)
        .offset(0)
        .build()
        .sql();

    logger.info("Validating query: {}", query);

    // Resources close in reverse order (result set, statement, connection, data source) whether
    // the block returns or throws.
    try (JdbcDataSource jdbcDataSource = jdbcDataSourceFactory.get();
        Connection connection = jdbcDataSource.getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(query)) {

      // A query that runs but yields no rows still fails, reported against the query field.
      if (!queryResultValid(resultSet)) {
        return JdbConnectionValidationResult.builder(false)
            .field("query")
            .message("Could not get any results from given query")
            .build();
      }
      return JdbConnectionValidationResult.builder(true).build();
    } catch (JdbcRuntimeException e) {
      logger.error("Configuration validation error: {}", e.getMessage(), e);
      return JdbConnectionValidationResult.builder(false)
          .field("driver")
          .message(e.getMessage())
          .build();
    } catch (SQLException e) {
      logger.error("Configuration validation error: {}", e.getMessage(), e);
      return JdbConnectionValidationResult.builder(false)
          .field("query")
          .message(e.getMessage())
          .build();
    } catch (Exception e) {
      logger.error("Configuration validation error: {}", e.getMessage(), e);
      return JdbConnectionValidationResult.builder(false)
          .field(getFieldForMessage(e.getMessage()))
          .message(e.getMessage())
          .build();
    }
  }

  private boolean queryResultValid(ResultSet resultSet) throws SQLException {
    return resultSet.next();
  }

  private String getFieldForMessage(String message) {
    // A null message yields "unidentified"; otherwise substring matches pick the field, e.g. a
    // message containing "Access denied" maps to "username or password".
    if (message == null) {
      return "unidentified";
    }
    // will need to customize messages depending on how jdbc driver handles it
    if (message.contains("Access denied")) {
      return "username or password";
    } else if (message.contains("Communications link failure") || message
        .contains("claims to not accept")) {
      return "url";
    }
    return "unidentified";
  }

  private ValidationError getErrorResult(String field, String message) {
    return new ValidationError(field, "", "", message);
  }

  /**
   * Creates the configuration validation result from the configuration
   *
   * @param errors array of ValidationError to return as the result
   * @return ConnectorConfigValidationResult for the configuration validation result
   */
  public ConnectorConfigValidationResult result(ValidationError... errors) {
    // Called with no errors it gives the success result; the checks above pass at most one.
    return ConnectorConfigValidationResult.builder(config).withErrors(errors).build();
  }
}
