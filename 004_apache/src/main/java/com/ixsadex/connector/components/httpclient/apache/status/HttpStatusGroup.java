/*
 * Contract for testing whether an integer status code belongs to a group.
 */
package com.ixsadex.connector.components.httpclient.apache.status;

public interface HttpStatusGroup {

    public boolean inRange(int status);
}
