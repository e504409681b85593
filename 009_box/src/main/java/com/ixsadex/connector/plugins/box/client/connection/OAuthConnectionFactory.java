/*
 * Lazily builds one Box OAuth connection per factory and returns that same instance from every
 * later create() call. The connection starts with no access token and only the configured refresh
 * token, so it has an access token only after it is refreshed.
 */
package com.ixsadex.connector.plugins.box.client.connection;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connector.plugins.box.client.connection.configurator.ConnectionConfigurator;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.auth.BoxOAuthProperties;

public class OAuthConnectionFactory implements BoxConnectionFactory {
  private final BoxConfig config;
  private final BoxOAuthProperties oAuthProperties;
  /**
   * Null until the first create() call, then set once and never replaced.
   */
  private BoxAPIConnection sharedConnection;

  public OAuthConnectionFactory(BoxConfig config) {
    this.config = config;
    this.oAuthProperties = config.properties().authenticationProperties().oAuthProperties();
  }

  @Override
  public synchronized BoxAPIConnection create() {
    // The stored refresh token is single-use, so every caller shares the connection that holds the
    // current tokens.
    if (sharedConnection != null) {
      return sharedConnection;
    }
    // With a null access token, the connection holds only the refresh token until a refresh runs.
    BoxAPIConnection connection = new BoxAPIConnection(
        config.properties().authenticationProperties().apiKey(), // client id
        config.properties().authenticationProperties().apiSecret(), // client secret
        null,
        oAuthProperties.refreshToken()
    );

    ConnectionConfigurator.setupProxyIfNeeded(connection, config.properties().proxyProperties());
    ConnectionConfigurator.setupConnectionProperties(connection, config.properties().connectionsConfig());

    sharedConnection = connection;
    return connection;
  }
}
