package com.ixsadex.connector.plugins.box.input;

import javax.annotation.Nullable;

/**
 * Implemented by inputs that page through results with a marker rather than an offset.
 */
public interface MarkerInput extends BoxInput {

    /**
     * The marker for the start of the next "page" of results. This will be the first item in the next page returned.
     */
    @Nullable
    String nextMarker();
}
