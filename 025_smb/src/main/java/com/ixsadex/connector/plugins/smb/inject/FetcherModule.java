/*
 * Guice module that wires the SMB fetcher's clients. Every binding is in singleton scope. As a
 * result, the SMB client, the pool built from it, both clients and the ClientsManager that closes
 * them each exist once per injector. Closing the manager therefore releases the same instances
 * that are injected elsewhere, such as into ShareProcessor.
 */
package com.ixsadex.connector.plugins.smb.inject;

import com.google.inject.AbstractModule;
import com.hierynomus.smbj.SMBClient;
import com.ixsadex.connector.plugins.smb.clients.DiskShareConnectionPool;
import com.ixsadex.connector.plugins.smb.clients.RemoteProtocolClient;
import com.ixsadex.connector.plugins.smb.clients.ShareEntryClient;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetcherModule extends AbstractModule
{
  private static final Logger logger = LoggerFactory.getLogger(FetcherModule.class);

  @Override
  protected void configure()
  {
    logger.debug("Configuring fetcher module");
    bind(SMBClient.class).toProvider(SMBClientProvider.class).in(Singleton.class);
    bind(DiskShareConnectionPool.class).toProvider(DiskShareConnectionPoolProvider.class).in(Singleton.class);
    bind(RemoteProtocolClient.class).in(Singleton.class);
    bind(ShareEntryClient.class).in(Singleton.class);
    bind(ClientsManager.class).in(Singleton.class);
  }
}
