/*
 * A page of results that points to the next page with a marker.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

public class PaginatedMarkerResponse<T> extends EntriesResponse<T> {

    @SerializedName("next_marker")
    public String nextMarker;

    PaginatedMarkerResponse() {

    }

    /**
     * A next_marker that is absent or JSON null means there is no further page.
     */
    public boolean hasNextMarker() {
        return nextMarker != null;
    }
}
