/*
 * Wraps a Graph user as an id, a removal flag and the fields copied from its raw JSON.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.extensions.User;

@Deprecated
public class MsGraphUser extends MsGraphObject {
    @Deprecated
    public MsGraphUser(String id) {
        super(id, false);
    }

    @Deprecated
    public MsGraphUser(String id, boolean removed) {
        super(id, removed);
    }

    public static MsGraphUser create(User msUser) {
        // Presence of the @removed key in the raw JSON, whatever its value, marks the user as
        // removed.
        boolean removed = msUser.getRawObject().has("@removed");
        MsGraphUser odUser = new MsGraphUser(msUser.id, removed);

        msUser.getRawObject().entrySet()
                .forEach(entry -> MsGraphUtils.processElement(odUser, entry.getKey(), entry.getValue()));

        return odUser;
    }
}
