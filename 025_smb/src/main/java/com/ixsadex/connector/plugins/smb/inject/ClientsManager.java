/*
 * Holds the three shared SMB clients so that closing one object releases them all. close runs the
 * pool first, then the share entry client, then the remote protocol client. An exception from one
 * close stops the ones after it.
 */
package com.ixsadex.connector.plugins.smb.inject;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.smb.clients.DiskShareConnectionPool;
import com.ixsadex.connector.plugins.smb.clients.RemoteProtocolClient;
import com.ixsadex.connector.plugins.smb.clients.ShareEntryClient;

public class ClientsManager implements AutoCloseable
{
  private final DiskShareConnectionPool currentShare;
  private final ShareEntryClient        shareManager;
  private final RemoteProtocolClient      shareUtils;

  @Inject
  public ClientsManager(DiskShareConnectionPool currentShare,
                        ShareEntryClient shareManager,
                        RemoteProtocolClient shareUtils)
  {
    this.currentShare = currentShare;
    this.shareManager = shareManager;
    this.shareUtils = shareUtils;
  }

  @Override
  public void close()
  {
    currentShare.close();
    shareManager.close();
    shareUtils.close();
  }
}
