/*
 * An object with an id that also reports whether it was removed.
 */
package com.ixsadex.fusion.connector.msgraph.model;

public interface MsRemovableObject extends MsObject {
    boolean removed();
}
