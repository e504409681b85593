/*
 * Supplies the connector's Retryer, choosing it once at construction. If the connector properties
 * implement RetryConfig, their fetch retry settings build a new FailsafeRetryer. Otherwise the
 * shared no-retry FailsafeRetryer.DEFAULT is used. After that, get returns the same instance every
 * time.
 */
package com.ixsadex.connector.plugins.onedrive;

import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import javax.inject.Inject;
import javax.inject.Provider;

public class OneDriveRetryerProvider implements Provider<Retryer> {
  protected final Retryer retryer;
  protected final ConnectorConfig connectorConfig;

  @Inject
  public OneDriveRetryerProvider(ConnectorConfig connectorConfig) {
    this.connectorConfig = connectorConfig;

    ConnectorPluginProperties props = connectorConfig.properties();
    if (props instanceof RetryConfig) {
      RetryConfig.Properties retryConfig = ((RetryConfig) props).fetchRetryProperties();
      retryer = new FailsafeRetryer(retryConfig);
    } else {
      retryer = FailsafeRetryer.DEFAULT;
    }
  }

  @Override
  public Retryer get() {
    return retryer;
  }
}
