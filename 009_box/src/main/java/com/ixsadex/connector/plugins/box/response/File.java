/*
 * Holds a Box file parsed from JSON, adding file-only fields such as extension, size, tags and
 * content dates to the shared Item data. toInput turns it into a FileInput, taking the user and
 * parent context from the caller and copying the rest from this object.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.box.input.FileInput;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class File extends Item<FileInput> {

    public String extension;

    public String description;

    /**
     * This field is a primitive, so it stays 0 when the JSON has no size.
     */
    public long size;

    @SerializedName("tags")
    public List<String> tags;

    @SerializedName("content_created_at")
    public Date contentCreatedAt;

    @SerializedName("content_modified_at")
    public Date contentModifiedAt;

    File() {

    }

    /**
     * Dates become epoch milliseconds, and a missing date stays null instead of being replaced;
     * Folder does the opposite. The file id serves as both inputId and fileId. type and itemStatus
     * are read without a null check, so both must be present in the JSON or this throws
     * NullPointerException.
     */
    @Override
    public FileInput toInput(UserConnectionInput input, String parentId, Set<String> parentACLs) {
        return FileInput.builder()
                .inputId(this.id)
                .userId(input.userId())
                .userPrincipal(input.userPrincipal())
                .parentId(parentId)
                .fileId(this.id)
                .fileName(this.name)
                .hasCollaborations(this.hasCollaborations)
                .parentAcls(parentACLs)
                .permissions(this.permissions)
                .owner(this.ownedBy)
                .createdBy(this.createdBy)
                .modifiedBy(this.modifiedBy)
                .sharedLink(this.sharedLink)
                .size(this.size)
                .type(this.type.getValue())
                .status(this.itemStatus.getValue())
                .createdAt(this.createdAt != null ? this.createdAt.getTime() : null)
                .modifiedAt(this.modifiedAt != null ? this.modifiedAt.getTime() : null)
                .contentCreatedAt(this.contentCreatedAt != null ? this.contentCreatedAt.getTime() : null)
                .contentModifiedAt(this.contentModifiedAt != null ? this.contentModifiedAt.getTime() : null)
                .fileName(this.name)
                .fileExtension(this.extension)
                .tags(this.tags)
                .description(this.description)
                .pathCollection(this.pathCollection)
                .build();
    }
}
