/*
 * Shared base for file and folder event sources, holding the parent folder and the owner that
 * their candidates read.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

public abstract class ItemSource implements Source {

    public ParentItem parent;

    @SerializedName(value = "owned_by")
    public Collaborator ownedBy;

    ItemSource() {

    }
}
