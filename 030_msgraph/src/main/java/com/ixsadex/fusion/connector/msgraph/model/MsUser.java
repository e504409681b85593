/*
 * A removable user whose user principal name may be null.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import javax.annotation.Nullable;

public interface MsUser extends MsRemovableObject {

    @Nullable String userPrincipalName();
}
