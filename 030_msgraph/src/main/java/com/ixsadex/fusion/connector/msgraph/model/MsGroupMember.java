/*
 * A group member with an id and optional display and user principal names.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import javax.annotation.Nullable;

public interface MsGroupMember extends MsObject {
    @Nullable
    String displayName();

    @Nullable
    String userPrincipalName();
}
