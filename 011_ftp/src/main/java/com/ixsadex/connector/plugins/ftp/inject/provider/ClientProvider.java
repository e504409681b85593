/*
 * Builds the protocol-specific Client from injected factories and the retry settings. FTP and FTPS
 * both produce an FtpClient backed by a fresh FtpConnectionPool, and differ only in which factory
 * the pool uses to open connections. SFTP produces an SftpClient that takes its factory directly.
 * Through FetcherModule's singleton binding this get() runs once per injector.
 * ValidationClientProvider reuses it with retries turned off.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connector.plugins.ftp.client.FtpClient;
import com.ixsadex.connector.plugins.ftp.client.SftpClient;
import com.ixsadex.connector.plugins.ftp.client.ftp.FtpConnectionPool;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.FtpsClientFactory;
import com.ixsadex.connector.plugins.ftp.inject.provider.factory.SftpClientFactory;
import com.ixsadex.connector.plugins.ftp.wrapper.ProtocolTypes;
import com.ixsadex.connector.plugins.ftp.wrapper.RetryConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

public class ClientProvider implements Provider<Client> {
  private final ServerConfigWrapper serverWrapper;
  private final RetryConfigWrapper retryConfigWrapper;
  private final FtpClientFactory ftpFactory;
  private final FtpsClientFactory ftpsFactory;
  private final SftpClientFactory sftpFactory;

  @Inject
  public ClientProvider(
      ServerConfigWrapper serverWrapper,
      RetryConfigWrapper retryConfigWrapper,
      FtpClientFactory ftpFactory,
      FtpsClientFactory ftpsFactory,
      SftpClientFactory sftpFactory) {
    this.serverWrapper = serverWrapper;
    this.retryConfigWrapper = retryConfigWrapper;
    this.sftpFactory = sftpFactory;
    this.ftpFactory = ftpFactory;
    this.ftpsFactory = ftpsFactory;
  }

  @Override
  public Client get() {
    // Each call builds a new client and, for FTP or FTPS, a new pool. Callers that invoke get()
    // more than once outside the singleton scope therefore do not share a pool.
    ProtocolTypes protocol = serverWrapper.protocolType();
    switch (protocol) {
      case FTP:
        return new FtpClient(new FtpConnectionPool(ftpFactory), retryConfigWrapper);
      case FTPS:
        return new FtpClient(new FtpConnectionPool(ftpsFactory), retryConfigWrapper);
      case SFTP:
        return new SftpClient(sftpFactory, retryConfigWrapper);
      default:
        throw new IllegalArgumentException("Unsupported protocol: " + protocol);
    }
  }
}
