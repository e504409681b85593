package com.ixsadex.connector.plugins.box.client.connection.configurator;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connector.plugins.box.config.BoxConnectionProperties;
import com.ixsadex.connector.plugins.box.config.BoxProxyProperties;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Static helpers used by both connection factories; the private constructor blocks instantiation.
 */
public class ConnectionConfigurator {

  private ConnectionConfigurator() { }

  /**
   * Initializes proxy settings if they are configured, sets {@link Proxy#NO_PROXY} otherwise.
   *
   * @param connection api connection to configure
   * @param proxyProperties proxy settings
   */
  public static void setupProxyIfNeeded(BoxAPIConnection connection, BoxProxyProperties proxyProperties) {
    if (isProxyConfigured(proxyProperties)) {
      // proxyType must match a Proxy.Type name exactly, such as HTTP or SOCKS.
      Proxy.Type proxyType = Proxy.Type.valueOf(proxyProperties.proxyType());
      InetSocketAddress socketAddress = new InetSocketAddress(proxyProperties.proxyHost(), proxyProperties.proxyPort());
      connection.setProxy(new Proxy(proxyType, socketAddress));
    } else {
      // Set explicitly, so a partly filled proxy configuration connects directly instead of
      // failing.
      connection.setProxy(Proxy.NO_PROXY);
    }
  }

  /**
   * Sets up extra connection related properties
   *
   * @param connection connection to be updated
   * @param connectionProperties conn props
   */
  public static void setupConnectionProperties(BoxAPIConnection connection,
                                               BoxConnectionProperties connectionProperties) {
    // One attempt per request: SDK retries are off, so a failed call surfaces at once.
    connection.setMaxRequestAttempts(1);
    connection.setReadTimeout(connectionProperties.readTimeout());
    connection.setConnectTimeout(connectionProperties.connectTimeout());
    connection.setBaseURL(connectionProperties.baseUrl());
    connection.setTokenURL(connectionProperties.tokenUrl());
  }

  /**
   * Type, host and port must all be set; any single null means no proxy.
   */
  private static boolean isProxyConfigured(BoxProxyProperties properties) {
    return Stream.of(new Serializable[]{properties.proxyType(), properties.proxyHost(), properties.proxyPort()})
        .allMatch(Objects::nonNull);
  }
}
