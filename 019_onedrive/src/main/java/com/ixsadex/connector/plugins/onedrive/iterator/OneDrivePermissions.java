/*
 * Pages through the permissions of one item in one drive from Microsoft Graph. Each Graph
 * Permission becomes a OneDrivePermission that carries its raw fields. The constructor gives the
 * base iterator the first request builder for the drive and item, plus a function that runs any
 * builder through the delegate.
 */
package com.ixsadex.connector.plugins.onedrive.iterator;

import com.ixsadex.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.connector.plugins.onedrive.model.OneDrivePermission;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphIterator;
import com.microsoft.graph.models.extensions.Permission;
import com.microsoft.graph.requests.extensions.IPermissionCollectionPage;
import com.microsoft.graph.requests.extensions.IPermissionCollectionRequestBuilder;

public class OneDrivePermissions extends MsGraphIterator<OneDrivePermission, Permission,
    IPermissionCollectionRequestBuilder, IPermissionCollectionPage> {

  public OneDrivePermissions(OneDriveDelegate delegate, String driveId, String itemId) {
    super(delegate.getPermissionsBuilder(driveId, itemId),
          builder -> delegate.getPermissions(builder));
  }

  @Override
  protected void updatePagination(IPermissionCollectionPage response) {
    // A null next-page builder marks the last page, which sets hasNext to false.
    this.nextRequestBuilder = response.getNextPage();
    this.hasNext = this.nextRequestBuilder != null;
  }

  @Override
  public OneDrivePermission transform(Permission msObject) {
    return OneDrivePermission.create(msObject);
  }
}
