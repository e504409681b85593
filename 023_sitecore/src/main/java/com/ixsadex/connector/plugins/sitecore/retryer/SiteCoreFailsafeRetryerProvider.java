/*
 * Supplies one retryer built once from the SiteCore configuration's retry properties and returns
 * that same instance on every get.
 */
package com.ixsadex.connector.plugins.sitecore.retryer;

import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * SiteCore specific Failsafe retryer provider
 */
public class SiteCoreFailsafeRetryerProvider implements Provider<Retryer> {

  protected final Retryer retryer;
  protected final SiteCoreConfig sitecoreConfig;

  @Inject
  public SiteCoreFailsafeRetryerProvider(SiteCoreConfig sitecoreConfig) {
    this.sitecoreConfig = sitecoreConfig;
    RetryConfig.Properties retryConfig = sitecoreConfig.properties().fetchRetryProperties();
    // The retryer is built in the constructor, so a failing retry-properties lookup surfaces at
    // injection, not at get.
    this.retryer = new SiteCoreFailsafeRetryer(retryConfig);
  }

  @Override
  public Retryer get() {
    return retryer;
  }
}
