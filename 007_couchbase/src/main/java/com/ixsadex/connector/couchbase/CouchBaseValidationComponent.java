/*
 * Runs the validation step for the configured bucket. On a real run it waits for the bucket
 * through the injected client. A CouchbaseException becomes a validation error on the authProp
 * field instead of an exception. The client is closed in every case.
 */
package com.ixsadex.connector.couchbase;

import com.couchbase.client.core.error.CouchbaseException;
import com.ixsadex.connector.couchbase.client.CouchBaseClient;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * When the validation runs before a crawl, connects to the configured bucket and reports a cluster
 * that can't be reached or refuses the credentials.
 */
@Slf4j
public class CouchBaseValidationComponent implements ValidationComponent {

  private final CouchBaseConfig config;
  private final CouchBaseClient client;

  @Inject
  public CouchBaseValidationComponent(CouchBaseConfig config, CouchBaseClient client) {
    this.config = config;
    this.client = client;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext ctx) {
    ConnectorConfigValidationResult.Builder result = ConnectorConfigValidationResult.builder(config);
    // try-with-resources on the field closes the client whether or not connect ran, and also when
    // connect throws.
    try (client) {
      // Only a run touches the cluster; when isRun is false, nothing connects and no error is
      // added.
      if (ctx.isRun()) {
        client.connect(config.properties().bucket());
      }
    } catch (CouchbaseException e) {
      log.error("Could not connect to bucket {}", config.properties().bucket(), e);
      // The connection string is reported as the offending value, and the SDK's message is
      // appended so the cause stays visible.
      result.withErrors(new ValidationError("authProp", config.properties().authProp().connectionString(),
          "connection-error", "Could not connect to bucket " + config.properties().bucket()
          + " (cluster unreachable or credentials refused): " + e.getMessage()));
    }
    return result.build();
  }
}
