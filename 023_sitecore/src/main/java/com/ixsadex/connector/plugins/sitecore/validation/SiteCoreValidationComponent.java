/*
 * Checks a Sitecore connector configuration against the live server in stages: login first, then
 * an optional database credential test, then a lookup of each configured item path. A login or
 * database failure ends the check at once with a single error. Item path failures do not stop the
 * loop. All checks are skipped when the validation context does not ask for a run.
 */
package com.ixsadex.connector.plugins.sitecore.validation;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sitecore.client.SiteCoreClient;
import com.ixsadex.connector.plugins.sitecore.client.SiteCoreParamBuilder;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A component that validates a Connector configuration.
 */
public class SiteCoreValidationComponent implements ValidationComponent {

  private static final Logger logger = LoggerFactory.getLogger(SiteCoreValidationComponent.class);

  private final SiteCoreConfig config;
  private final SiteCoreClient client;

  @Inject
  public SiteCoreValidationComponent(SiteCoreConfig config, SiteCoreClient client) {
    this.config = config;
    this.client = client;
  }

  /**
   * Determines if the specified connector configuration can successfully be used
   * to connect to the external datasource it represents. Returns a
   * ConnectorConfigValidationResult describing any errors. If there are none,
   * the configuration is assumed to be valid.
   */
  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    ConnectorConfigValidationResult.Builder validationBuilder = ConnectorConfigValidationResult.builder(config);

    // When the context is not a run, an empty result is returned and no call reaches the server,
    // so the configuration is reported as valid.
    if(!validationContext.isRun()){
      return validationBuilder.build();
    }

    try {
      client.login();
    } catch (Exception e) {
      // Only the cause is inspected, so an SSL handshake exception that is thrown directly, not
      // wrapped, falls through to the credentials error below.
      if (e.getCause() instanceof SSLHandshakeException) {
        logger.error("SSL Handshake Exception while trying to communicate with Sitecore.", e);
        return validationBuilder
            .withErrors(new ValidationError("SiteCore URL",
                config.properties().sitecoreServerURL(),
                "ssl-handshake-exception", e.getMessage()))
            .build();
      }
      logger.error("Error while validating credentials", e);
      return validationBuilder
          .withErrors(new ValidationError("SiteCore credentials",
              config.properties().sitecoreUsername(),
              "invalid-credentials", e.getMessage()))
          .build();
    }

    // The database test runs only when host, username and password are all non-empty; a partly
    // filled database block is skipped without any error.
    if (config.properties().databaseProperties() != null
        && !Strings.isNullOrEmpty(config.properties().databaseProperties().sitecoreDatabaseHost())
        && !Strings.isNullOrEmpty(config.properties().databaseProperties().sitecoreDatabaseUsername())
        && !Strings.isNullOrEmpty(config.properties().databaseProperties().sitecoreDatabasePassword())) {
      try {
        client.testDatabaseCredentials();
      } catch (Exception e) {
        logger.error("Error while validating database credentials", e);
        return validationBuilder
            .withErrors(new ValidationError("SiteCore database credentials",
                config.properties().databaseProperties().sitecoreDatabaseUsername(),
                "invalid-database-credentials", e.getMessage()))
            .build();
      }
    }

    // The list must be non-null here, since its size is read without a check.
    List<String> itemPaths = config.properties().itemPaths();

    // With ten or more paths, none are checked: nine paths cost nine lookups, while ten cost none.
    if (itemPaths.size() >= 10) {
      logger.warn("Too many Sitecore item paths to validate, skipping validation");
    } else {
      itemPaths.forEach(itemPath -> {
        try {
          // Requesting only the ItemID field keeps each call small, because it only needs to show
          // that the path resolves.
          this.client.getItemByPath(itemPath, SiteCoreParamBuilder.builder().put("fields", "ItemID").build());
        } catch (Exception e) {
          // A failed path adds an error, and the loop goes on with the next path.
          validationBuilder
              .withErrors(new ValidationError("Item paths top index", itemPath, "invalid-item-path", e.getMessage()))
              .build();
        }
      });
    }
    return validationBuilder.build();
  }
}
