/*
 * Builds an FtpConnectionPool whose connections come from the FTP or FTPS factory, chosen by the
 * server's configured protocol. A new pool is created on every get() call. SFTP is rejected,
 * because its factory yields an SftpWrappedClient rather than an FTPClient.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.ftp.client.ftp.FtpConnectionPool;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpsClientFactory;
import com.ixsadex.connector.plugins.ftp.wrapper.ProtocolTypes;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

/**
 * Provider for FtpConnectionPool that creates the appropriate pool based on the protocol type.
 * This provider supports only the FTP and FTPS protocols.
 */
public class FtpConnectionPoolProvider implements Provider<FtpConnectionPool> {

  private final ServerConfigWrapper serverWrapper;
  private final FtpClientFactory ftpFactory;
  private final FtpsClientFactory ftpsFactory;

  @Inject
  public FtpConnectionPoolProvider(
      ServerConfigWrapper serverWrapper,
      FtpClientFactory ftpFactory,
      FtpsClientFactory ftpsFactory) {
    this.serverWrapper = serverWrapper;
    this.ftpFactory = ftpFactory;
    this.ftpsFactory = ftpsFactory;
  }

  @Override
  public FtpConnectionPool get() {
    ProtocolTypes protocol = serverWrapper.protocolType();
    switch (protocol) {
      case FTP:
        return new FtpConnectionPool(ftpFactory);
      case FTPS:
        return new FtpConnectionPool(ftpsFactory);
      // SFTP and any other protocol besides FTP and FTPS land here. This provider must only be
      // resolved when the configuration names one of those two.
      default:
        throw new IllegalArgumentException("Unsupported protocol for FtpConnectionPool: " + protocol + ". Only FTP and FTPS are supported.");
    }
  }
}
