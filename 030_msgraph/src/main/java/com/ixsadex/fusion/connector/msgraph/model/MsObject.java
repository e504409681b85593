/*
 * Base contract for the Graph models: an object that exposes its id.
 */
package com.ixsadex.fusion.connector.msgraph.model;

public interface MsObject {
    String id();
}
