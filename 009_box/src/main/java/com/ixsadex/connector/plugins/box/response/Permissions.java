/*
 * Item-level permission flags read from can_* keys. Each flag is a primitive boolean, so any key
 * missing from the JSON reads as false, which denies that action.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

public class Permissions {
    @SerializedName(value = "can_download")
    public boolean canDownload;

    @SerializedName(value = "can_upload")
    public boolean canUpload;

    @SerializedName(value = "can_rename")
    public boolean canRename;

    @SerializedName(value = "can_delete")
    public boolean canDelete;

    @SerializedName(value = "can_share")
    public boolean canShare;

    @SerializedName(value = "can_invite_collaborator")
    public boolean canInviteCollaborator;

    @SerializedName(value = "can_set_share_access")
    public boolean canSetShareAccess;
}
