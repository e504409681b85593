/*
 * Plain FTP variant of the shared factory. It only supplies an unencrypted commons-net FTPClient.
 * Connect, login, passive mode, binary type and timeouts all come from AbstractFtpClientFactory,
 * and the post-login hook stays empty.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider.factory;

import com.ixsadex.connector.plugins.ftp.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ConnectionConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPClient;

@Slf4j
public class FtpClientFactory extends AbstractFtpClientFactory<FTPClient> {

  @Inject
  public FtpClientFactory(
      ConnectionConfigWrapper connectionWrapper,
      ServerConfigWrapper serverWrapper,
      AuthConfigWrapper authWrapper
  ) {
    super(connectionWrapper, serverWrapper, authWrapper);
  }

  @Override
  protected FTPClient createClient() {
    return new FTPClient();
  }
}
