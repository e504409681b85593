/*
 * Implements OneDriveClient on top of a OneDriveDelegate. Drive and permission listings wrap the
 * delegate in iterator objects, and item content is passed straight through. User and drive-item
 * pages are fetched as Graph delta queries: the INITIAL_REQUEST sentinel is replaced with the
 * starting delta path, and any other URL, such as a link taken from an earlier page, is sent as
 * given.
 */
package com.ixsadex.connector.plugins.onedrive.client;

import com.ixsadex.connector.plugins.onedrive.OneDriveConstants;
import com.ixsadex.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.connector.plugins.onedrive.iterator.OneDriveDrives;
import com.ixsadex.connector.plugins.onedrive.iterator.OneDrivePermissions;
import com.ixsadex.connector.plugins.onedrive.model.OneDrive;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveItemPage;
import com.ixsadex.connector.plugins.onedrive.model.OneDrivePermission;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveUserPage;
import com.ixsadex.fusion.connector.msgraph.client.DefaultMsGraphClient;

import java.io.InputStream;
import java.util.Iterator;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOneDriveClient extends DefaultMsGraphClient<OneDriveDelegate> implements OneDriveClient {
    
  private static final Logger logger = LoggerFactory.getLogger(DefaultOneDriveClient.class);

  /**
   * Starting delta queries that ask for at most 10 entries per page; the drive path takes the
   * drive id through %s.
   */
  private static final String USERS_DELTA = "/users/delta?$top=10";
  private static final String DRIVES_DELTA = "/drives/%s/root/delta?$top=10";
  
  /**
   * Creates a new {@code DefaultOneDriveClient} with the given delegate.
   *
   * @param delegate the OneDrive delegate
   */
  @Inject
  public DefaultOneDriveClient(OneDriveDelegate delegate) {
    super(delegate);
  }

  @Override public void stop() {
    delegate.stop();
  }

  /**
   * Returns an iterator bound to this delegate and user id; the listing itself is done by
   * OneDriveDrives.
   */
  @Override public Iterator<OneDrive> getUserDrives(String userId) {
    return new OneDriveDrives(delegate, userId);
  }

  @Override public InputStream getItemContent(String driveId, String itemId) {
    return delegate.getItemContent(driveId, itemId);
  }

  @Override public Iterator<OneDrivePermission> getPermissions(String driveId, String itemId) {
    return new OneDrivePermissions(delegate, driveId, itemId);
  }

  /**
   * A pageURL of "initial_request" becomes "/users/delta?$top=10", so the first page starts a
   * fresh delta query.
   */
  @Override public OneDriveUserPage getUsersPage(String pageURL) throws Exception {
    if (isFirstRequest(pageURL)) {
      pageURL = USERS_DELTA;
      logger.info("First page request: [{}]", pageURL);
    }
    final String finalPageURL = pageURL;
    return delegate.getUsersPage(finalPageURL);
  }

  @Override
  public OneDriveItemPage getDriveItemPage(String driveID, String pageURL) throws Exception {
    // Given driveID "abc" and the sentinel, the request goes to "/drives/abc/root/delta?$top=10".
    if (isFirstRequest(pageURL)) {
      pageURL = String.format(DRIVES_DELTA, driveID);
    }
    final String finalPageURL = pageURL;
    return delegate.getDriveItemsPage(finalPageURL);
  }

  /**
   * Compares with the constant first, so a null pageURL returns false instead of throwing.
   */
  private boolean isFirstRequest(String pageURL) {
    return OneDriveConstants.INITIAL_REQUEST.equals(pageURL);
  }
}
