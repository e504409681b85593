/*
 * Builds a group member record from a directory object by taking its id and passing every raw JSON
 * entry to MsGraphUtils.processElement.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.extensions.DirectoryObject;

@Deprecated
public class MsGraphGroupMember extends MsGraphObject{
    public MsGraphGroupMember(String id) {
        super(id);
    }

    public static MsGraphGroupMember create(DirectoryObject msObject) {
        // The one-argument constructor leaves the removal flag false; @removed is not checked
        // here.
        MsGraphGroupMember odDirectoryObject = new MsGraphGroupMember(msObject.id);

        msObject.getRawObject().entrySet()
                .forEach(entry -> MsGraphUtils.processElement(odDirectoryObject, entry.getKey(), entry.getValue()));

        return odDirectoryObject;
    }
}
