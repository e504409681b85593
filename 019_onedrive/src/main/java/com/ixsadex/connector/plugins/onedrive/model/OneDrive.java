/*
 * Wraps a Graph Drive as a model that holds only its id; no other drive property is copied.
 */
package com.ixsadex.connector.plugins.onedrive.model;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.microsoft.graph.models.extensions.Drive;

public class OneDrive extends MsGraphObject {

  public OneDrive(String id) {
    super(id);
  }

  public static OneDrive create(Drive msDrive) {
    return new OneDrive(msDrive.id);
  }
}
