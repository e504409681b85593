/*
 * A removable group with SIDs and creation and renewal times, each possibly null.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import javax.annotation.Nullable;

public interface MsGroup extends MsRemovableObject {
    @Nullable
    String sid();

    @Nullable String onPremSid();

    @Nullable String createdDateTime();

    @Nullable String renewedDateTime();
}
