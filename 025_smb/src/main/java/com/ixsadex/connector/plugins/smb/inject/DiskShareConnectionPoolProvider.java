/*
 * Builds the disk share connection pool from the configured authentication properties and the
 * shared SMB client. The properties are read from the config once, in the constructor. get builds
 * a new pool on every call, but FetcherModule binds it in singleton scope, so Guice makes one pool
 * per injector.
 */
package com.ixsadex.connector.plugins.smb.inject;

import com.hierynomus.smbj.SMBClient;
import com.ixsadex.connector.plugins.smb.clients.DiskShareConnectionPool;
import com.ixsadex.connector.plugins.smb.config.AuthenticationConfig;
import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskShareConnectionPoolProvider implements Provider<DiskShareConnectionPool>
{
  private static final Logger logger = LoggerFactory.getLogger(DiskShareConnectionPoolProvider.class);

  private final AuthenticationConfig.Properties authenticationProperties;
  private final SMBClient client;

  @Inject
  public DiskShareConnectionPoolProvider(WindowsShareConfig config, SMBClient client)
  {
    this.authenticationProperties = config.properties().authentication();
    this.client = client;
  }

  @Override
  public DiskShareConnectionPool get()
  {
    logger.debug("Creating connection pool");
    return new DiskShareConnectionPool(authenticationProperties, client);
  }
}
