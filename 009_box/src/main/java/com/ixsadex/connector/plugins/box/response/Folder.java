/*
 * Holds a Box folder parsed from JSON, using only the shared Item fields. toInput turns it into a
 * FolderInput that carries the caller's user and parent context.
 */
package com.ixsadex.connector.plugins.box.response;

import com.ixsadex.connector.plugins.box.input.FolderInput;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

public class Folder extends Item<FolderInput> {

    Folder() {

    }

    /**
     * Unlike File, a missing created or modified date falls back to the current time, so a folder
     * with no modified_at gets the time of this call in epoch milliseconds. type and itemStatus
     * are read without a null check, so both must be present in the JSON.
     */
    @Override
    public FolderInput toInput(UserConnectionInput input, String parentId, Set<String> parentAcls) {
        return FolderInput.builder()
                .inputId(this.id)
                .userId(input.userId())
                .userPrincipal(input.userPrincipal())
                .parentId(parentId)
                .folderId(this.id)
                .folderName(this.name)
                .hasCollaborations(this.hasCollaborations)
                .type(this.type.getValue())
                .status(this.itemStatus.getValue())
                .createdAt(Optional.ofNullable(this.createdAt).orElse(new Date()).getTime())
                .modifiedAt(Optional.ofNullable(this.modifiedAt).orElse(new Date()).getTime())
                .pathCollection(this.pathCollection)
                .createdBy(this.createdBy)
                .modifiedBy(this.modifiedBy)
                .owner(this.ownedBy)
                .permissions(this.permissions)
                .sharedLink(this.sharedLink)
                .parentAcls(parentAcls)
                .build();
    }

}
