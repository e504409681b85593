/*
 * The source of a folder event. Gson reads its id and name from item_id/item_name or from
 * folder_id/folder_name. candidate combines these with the parent and owner from ItemSource and
 * the event type to build a FolderIncrementalInput candidate.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.box.input.FolderIncrementalInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public class FolderSource extends ItemSource {
    /**
     * Either item_id or folder_id fills this field, so both payload shapes land in the same place.
     */
    @SerializedName(value = "item_id", alternate = {"folder_id"})
    public String id;

    @SerializedName(value = "item_name", alternate = {"folder_name"})
    public String name;

    FolderSource() {

    }

    @Override
    public String sourceId() {
        return this.id;
    }

    /**
     * parent and ownedBy must both be set, or this throws NullPointerException.
     */
    @Override
    public TypedCandidate candidate(Event event) {
        return FolderIncrementalInput.builder()
                .userId(ownedBy.id)
                .userPrincipal(ownedBy.login)
                .folderId(this.id)
                .parentId(parent.id)
                .eventType(event.eventType)
                .build()
                .toCandidate();
    }

    @Override
    public String toString() {
        return "FolderSource{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", parent=" + parent +
                ", ownedBy=" + ownedBy +
                '}';
    }
}
