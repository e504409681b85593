/*
 * Base for Box files and folders parsed from JSON, holding the fields both share: id, type, name,
 * timestamps, path, the users who created, modified and own the item, shared link, status,
 * collaboration flag and permissions. Each subclass maps these into its own ItemInput through
 * toInput, with the caller supplying the user connection, parent id and parent ACLs.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.box.input.ItemInput;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import java.util.Date;
import java.util.Set;

public abstract class Item<T extends ItemInput> {
    public String id;
    public Type type;

    public String name;

    @SerializedName("created_at")
    public Date createdAt;

    @SerializedName("modified_at")
    public Date modifiedAt;

    @SerializedName("path_collection")
    public PathCollection pathCollection;

    @SerializedName("created_by")
    public User createdBy;

    @SerializedName("modified_by")
    public User modifiedBy;

    @SerializedName("owned_by")
    public User ownedBy;

    @SerializedName("shared_link")
    public SharedLink sharedLink;

    @SerializedName("item_status")
    public Status itemStatus;

    /**
     * This field is a primitive, so it stays false when the key is absent.
     */
    @SerializedName("has_collaborations")
    public boolean hasCollaborations;

    public Permissions permissions;

    /**
     * Status reads its lowercase JSON string through the annotations, and getValue hands the same
     * string back to the subclasses' inputs. For example, item_status "trashed" becomes TRASHED
     * and then "trashed" again.
     */
    public enum Status {
        @SerializedName("active")
        ACTIVE("active"),

        @SerializedName("trashed")
        TRASHED("trashed"),

        @SerializedName("deleted")
        DELETED("deleted");

        public final String value;

        Status(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * Type works the same way as Status: "file" becomes FILE, and getValue returns "file".
     */
    public enum Type {
        @SerializedName("file")
        FILE("file"),

        @SerializedName("folder")
        FOLDER("folder");

        public final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    Item() {

    }

    /**
     * Both subclasses pass parentAcls to the input unchanged.
     */
    public abstract T toInput(UserConnectionInput input, String parentId, Set<String> parentAcls);
}
