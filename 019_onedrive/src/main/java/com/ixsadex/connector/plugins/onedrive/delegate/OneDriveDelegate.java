/*
 * Declares the OneDrive operations layered on the base Graph delegate: request builders and the
 * calls that execute them, item content download, and paging through users and drive items by URL,
 * each page carrying next or delta links. DefaultOneDriveDelegate implements it.
 */
package com.ixsadex.connector.plugins.onedrive.delegate;

import com.ixsadex.connector.plugins.onedrive.model.OneDriveItemPage;
import com.ixsadex.connector.plugins.onedrive.model.OneDriveUserPage;
import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;

import java.io.InputStream;

public interface OneDriveDelegate extends MsGraphDelegate {

  /**
   * Builder and get methods come in pairs: the builder call sends nothing, and the matching get
   * method executes the builder it is given.
   */
  IDriveCollectionRequestBuilder getUserDrivesBuilder(String userId);

  IDriveCollectionPage getUserDrives(IDriveCollectionRequestBuilder builder);

  IPermissionCollectionRequestBuilder getPermissionsBuilder(String driveId, String id);

  IPermissionCollectionPage getPermissions(IPermissionCollectionRequestBuilder builder);

  InputStream getItemContent(String driveId, String itemId);

  /**
   * Takes a full page URL, such as a next link from an earlier page, rather than a user or drive
   * id.
   */
  OneDriveUserPage getUsersPage(String pageURL);

  OneDriveItemPage getDriveItemsPage(String pageURL);

}
