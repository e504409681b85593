/*
 * Builds one authenticated Kaltura API client when constructed and hands that same instance out
 * through get(). The endpoint and optional proxy host and port come from ConfigWrapper, then an
 * admin session is generated from the user secret, user ID and partner ID and attached to the
 * client.
 */
package com.ixsadex.connector.plugins.kaltura;

import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.kaltura.client.enums.SessionType;
import com.ixsadex.connector.plugins.kaltura.config.ConfigWrapper;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ClientWrapper {
  private ConfigWrapper config;
  private Client client;

  @Inject
  public ClientWrapper(ConfigWrapper config) throws Exception {
    Configuration kalturaConfig = new Configuration();
    kalturaConfig.setEndpoint(config.getEndpoint());
    String proxy = config.getProxy();
    Integer proxyPort = config.getProxyPort();
    // Each proxy setting is applied only when it is present, so a missing host or port leaves the
    // Configuration unchanged for that setting.
    if (StringUtils.isNotEmpty(proxy))
      kalturaConfig.setProxy(proxy);
    if (proxyPort != null)
      kalturaConfig.setProxyPort(proxyPort);
    Client kalturaClient = new Client(kalturaConfig);
    String ks = kalturaClient.generateSessionV2(
        config.getUserSecret(),
        config.getUserId(),
        SessionType.ADMIN,
        config.getPartnerId(),
        // Session lifetime in seconds (one day)
        86400,
        // Privileges: all ("*"), with the category bound entitlement feature disabled
        "*,disableentitlement"
    );
    // The session is attached before the client is stored, and nothing in this class sets it
    // later, so callers of get() always receive a client that already has it.
    kalturaClient.setSessionId(ks);
    client = kalturaClient;
  }
  public Client get() {
    return client;
  }
}
