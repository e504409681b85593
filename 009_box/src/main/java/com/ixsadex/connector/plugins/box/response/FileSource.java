/*
 * The source of a file event, read from the event's source object, whose keys may be
 * item_id/item_name or file_id/file_name. candidate builds a FileIncrementalInput from the file
 * id, the parent folder id, the owner's id and login, and the event type, then converts it into
 * the connector's candidate.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.box.input.FileIncrementalInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public class FileSource extends ItemSource {

    /**
     * Either item_id or file_id fills this field, so both payload shapes land in the same place.
     */
    @SerializedName(value = "item_id", alternate = {"file_id"})
    public String id;

    @SerializedName(value = "item_name", alternate = {"file_name"})
    public String name;

    FileSource() {

    }

    @Override
    public String sourceId() {
        return this.id;
    }

    /**
     * parent and ownedBy come from ItemSource and must both be set, or this throws
     * NullPointerException.
     */
    @Override
    public TypedCandidate candidate(Event event) {
        return FileIncrementalInput.builder()
                .fileId(this.id)
                .parentId(parent.id)
                .userId(ownedBy.id)
                .userPrincipal(ownedBy.login)
                .eventType(event.eventType)
                .build()
                .toCandidate();
    }

    @Override
    public String toString() {
        return "FileSource{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", parent=" + parent +
                ", ownedBy=" + ownedBy +
                '}';
    }
}
