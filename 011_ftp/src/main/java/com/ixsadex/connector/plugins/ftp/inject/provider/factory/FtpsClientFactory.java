package com.ixsadex.connector.plugins.ftp.inject.provider.factory;

import com.ixsadex.connector.plugins.ftp.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ConnectionConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

import java.io.IOException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPSClient;

@Slf4j
public class FtpsClientFactory extends AbstractFtpClientFactory<FTPSClient> {

  @Inject
  public FtpsClientFactory(
      ConnectionConfigWrapper connectionWrapper,
      ServerConfigWrapper serverWrapper,
      AuthConfigWrapper authWrapper
  ) {
    super(connectionWrapper, serverWrapper, authWrapper);
  }

  @Override
  protected FTPSClient createClient() {
    // false selects explicit FTPS: the client connects in plain text on the configured port and
    // upgrades with AUTH TLS before login. PBSZ and PROT then protect the data channel after
    // login.
    return new FTPSClient(false);
  }

  /**
   * FTPS-specific logic to set the Data Channel Protection Level (PROT P).
   * This is crucial for encrypting the data stream.
   */
  @Override
  protected void postAuthentication(FTPSClient client) throws IOException {
    // 1. PBSZ 0: Protection Buffer Size. Must be 0 for PROT P.
    client.execPBSZ(0);
    // 2. PROT P: Data Channel Protection Level (P for Private/Encrypted).
    client.execPROT("P");
  }

}
