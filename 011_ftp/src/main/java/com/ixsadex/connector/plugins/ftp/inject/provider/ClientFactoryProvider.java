/*
 * Picks and builds a ClientFactory for the protocol named in the server configuration. Whichever
 * factory is picked receives the same server, auth and connection wrappers. The wrappers are
 * injected once and kept. Each get() call reads the protocol again and constructs a new factory,
 * so nothing is cached here.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.ClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpsClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.SftpClientFactory;
import com.ixsadex.connector.plugins.ftp.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ConnectionConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ProtocolTypes;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

/**
 * Provider class for creating {@link com.ixsadex.connector.plugins.ftp.inject.provider.factory.ClientFactory}
 * instances based on the configured protocol type. Supports FTP, FTPS, and SFTP clients.
 */
public class ClientFactoryProvider implements Provider<ClientFactory<?>> {

  private final ServerConfigWrapper serverWrapper;
  private final AuthConfigWrapper authWrapper;
  private final ConnectionConfigWrapper connectionWrapper;

  @Inject
  public ClientFactoryProvider(
      ServerConfigWrapper serverWrapper,
      AuthConfigWrapper authWrapper,
      ConnectionConfigWrapper connectionWrapper) {
    this.serverWrapper = serverWrapper;
    this.authWrapper = authWrapper;
    this.connectionWrapper = connectionWrapper;
  }

  @Override
  public ClientFactory<?> get() {
    // The protocol is read at call time rather than in the constructor. A null value makes the
    // enum switch throw NullPointerException before any case runs.
    ProtocolTypes protocol = serverWrapper.protocolType();

    switch (protocol) {
      case FTP:
        // Arguments go in connection, server, auth order to match the factory constructors, which
        // differ from this class's constructor order.
        return new FtpClientFactory(connectionWrapper, serverWrapper, authWrapper);
      case FTPS:
        return new FtpsClientFactory(connectionWrapper, serverWrapper, authWrapper);
      case SFTP:
        return new SftpClientFactory(connectionWrapper, serverWrapper, authWrapper);
      // Reached for any ProtocolTypes constant other than FTP, FTPS and SFTP. The message names
      // the value so the misconfiguration shows up in the error.
      default:
        throw new IllegalArgumentException("Unsupported protocol: " + protocol);
    }
  }
}
