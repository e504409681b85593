/*
 * Maps SharePoint principal kinds to integer codes and converts a code back to its constant,
 * falling back to UNKNOWN.
 */
package com.ixsadex.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

public enum SharepointPrincipalType {
    USER(1),
    DISTRIBUTION_LIST(2),
    SECURITY_GROUP(4),
    SHAREPOINT_GROUP(8),
    /**
     * 15 equals 1+2+4+8, the four single-bit codes combined.
     */
    ALL(15),
    UNKNOWN(-1);

    private final int value;

    SharepointPrincipalType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only exact codes match, so 3 yields UNKNOWN while 15 yields ALL.
     */
    public static SharepointPrincipalType forNumber(int value) {
        return Stream.of(SharepointPrincipalType.values())
                .filter(e -> e.getValue() == value).findFirst().orElse(UNKNOWN);
    }
}
