/*
 * Wraps a Graph Permission as a OneDrivePermission with the same id. Each top-level property of
 * the permission's raw JSON is then passed to MsGraphUtils.processElement, so its fields are kept
 * on the model.
 */
package com.ixsadex.connector.plugins.onedrive.model;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.extensions.Permission;

public class OneDrivePermission extends MsGraphObject {

  public OneDrivePermission(String id) {
    super(id);
  }

  public static OneDrivePermission create(Permission permission) {
    OneDrivePermission odPermission = new OneDrivePermission(permission.id);
    permission.getRawObject().entrySet()
        .forEach(entry -> MsGraphUtils.processElement(odPermission, entry.getKey(), entry.getValue()));
    return odPermission;
  }
}
