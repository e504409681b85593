/*
 * Builds a member record from a directory object: its id, with every raw JSON entry handed to
 * MsGraphUtils.processElement.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.extensions.DirectoryObject;

@Deprecated
public class MsGraphMember extends MsGraphObject {
    public MsGraphMember(String id) {
        super(id);
    }


    public static MsGraphMember create(DirectoryObject msObject) {
        // Removed is always false here, since the one-argument constructor is used.
        MsGraphMember odMember = new MsGraphMember(msObject.id);
        msObject.getRawObject().entrySet()
                .forEach(entry -> MsGraphUtils.processElement(odMember, entry.getKey(), entry.getValue()));
        return odMember;
    }
}
