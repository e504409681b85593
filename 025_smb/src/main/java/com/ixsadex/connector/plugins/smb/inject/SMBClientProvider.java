/*
 * Builds the SMB client from the connection properties, which are read from the config once. Each
 * get makes a new client; FetcherModule binds it as a singleton, so one is made per injector.
 */
package com.ixsadex.connector.plugins.smb.inject;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.ixsadex.connector.plugins.smb.config.ConnectionConfig;
import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

public class SMBClientProvider implements Provider<SMBClient>
{
  private final ConnectionConfig.Properties connectionProperties;

  @Inject
  public SMBClientProvider(WindowsShareConfig config)
  {
    this.connectionProperties = config.properties().connection();
  }

  @Override
  public SMBClient get()
  {
    // Both timeouts are narrowed with intValue and read as seconds, so a connectTimeout of 30
    // becomes 30 seconds. DFS, multi-protocol negotiation and data encryption are copied through
    // as flags.
    SmbConfig smbConfig = SmbConfig.builder()
      .withTimeout(connectionProperties.connectTimeout().intValue(), TimeUnit.SECONDS)
      .withSoTimeout(connectionProperties.socketTimeout().intValue(), TimeUnit.SECONDS)
      .withDfsEnabled(connectionProperties.enableDfs())
      .withMultiProtocolNegotiate(connectionProperties.multiProtocolNegotiate())
      .withEncryptData(connectionProperties.enableDataEncryption())
      .build();

    return new SMBClient(smbConfig);
  }
}
