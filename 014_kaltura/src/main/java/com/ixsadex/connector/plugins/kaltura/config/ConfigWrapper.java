/*
 * Gives flat getters over the nested KalturaConfig property groups so other classes need not walk
 * authentication, proxy and application settings themselves. Each getter reads the config on every
 * call and stores nothing else.
 */
package com.ixsadex.connector.plugins.kaltura.config;

import com.google.inject.Inject;

import java.util.List;

public class ConfigWrapper {

  private final KalturaConfig config;

  @Inject
  public ConfigWrapper(KalturaConfig config) {
    this.config = config;
  }

  /**
   * Returns a primitive int, so the Integer from the schema is unboxed here.
   */
  public int getPartnerId() {
    return config.properties().authenticationProperties().partnerId();
  }

  public String getUserId() {
    return config.properties().authenticationProperties().userId();
  }

  public String getUserSecret() {
    return config.properties().authenticationProperties().userSecret();
  }

  public String getEndpoint() {
    return config.properties().authenticationProperties().endpoint();
  }

  public String getFilteredName() {
    return config.properties().applicationProperties().filteredName();
  }

  /**
   * May return null when no IDs are configured; MediaDataCollector checks for null before using
   * the list.
   */
  public List<String> getExcludedIds() {
    return config.properties().applicationProperties().excludedIds();
  }

  public Integer getPageSize() {
    return config.properties().applicationProperties().pageSize();
  }

  public String getProxy() {
    return config.properties().proxyProperties().proxy();
  }

  public Integer getProxyPort() {
    return config.properties().proxyProperties().proxyPort();
  }
}
