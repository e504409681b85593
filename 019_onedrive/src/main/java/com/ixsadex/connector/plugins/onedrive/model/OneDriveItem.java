/*
 * Turns a Graph DriveItem into a model that holds all of its raw JSON properties plus an added
 * item_type of "folder" or "file". The accessors read the web URL and the size from those copied
 * fields.
 */
package com.ixsadex.connector.plugins.onedrive.model;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.extensions.DriveItem;

public class OneDriveItem extends MsGraphObject {

    public OneDriveItem(String id) {
        super(id);
    }

    public static OneDriveItem create(DriveItem msObject) {
        OneDriveItem odDriveItem = new OneDriveItem(msObject.id);
        // Each top-level JSON property of the Graph item goes through MsGraphUtils.processElement
        // for this object.
        msObject.getRawObject().entrySet()
            .forEach(entry -> MsGraphUtils.processElement(odDriveItem, entry.getKey(), entry.getValue()));
        // The type depends only on whether the raw JSON has a "folder" key. Any item without that
        // key is recorded as "file".
        final String type = msObject.getRawObject().keySet().contains("folder") ? "folder" : "file";
        odDriveItem.addField("item_type", type);
        return odDriveItem;
    }

    public boolean isFolder() {
        // "folder" is the fallback when item_type is missing, for example on an item that create()
        // did not build.
        String type = getOrDefaultField("item_type", String.class, "folder");
        return "folder".equals(type);
    }

    public String getWebUrl() {
        return getField("webUrl", String.class);
    }

    public Long getSize() {
        return getField("size", Long.class);
    }
}
