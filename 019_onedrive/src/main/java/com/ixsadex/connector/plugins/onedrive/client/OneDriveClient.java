/*
 * Defines the OneDrive operations the connector needs on top of the generic Graph client:
 * iterators over a user's drives and an item's permissions, an item's content stream, and
 * delta-paged user and drive-item listings. In the listings, pageURL is either the INITIAL_REQUEST
 * sentinel or a link taken from an earlier page.
 */
package com.ixsadex.connector.plugins.onedrive.client;

import com.ixsadex.connector.plugins.onedrive.model.OneDrive;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveItemPage;
import com.ixsadex.connector.plugins.onedrive.model.OneDrivePermission;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveUserPage;
import com.ixsadex.fusion.connector.msgraph.client.MsGraphClient;

import java.io.InputStream;
import java.util.Iterator;

public interface OneDriveClient extends MsGraphClient {
  Iterator<OneDrive> getUserDrives(String userID);

  Iterator<OneDrivePermission> getPermissions(String driveID, String itemID);

  InputStream getItemContent(String driveID, String itemID) throws Exception;
  OneDriveUserPage getUsersPage(String pageURL) throws Exception;
  OneDriveItemPage getDriveItemPage(String driveID, String pageURL) throws Exception;
}
