/*
 * Copies the root response-mapping settings (the id key, the path to the data and whether the
 * response is binary) into immutable fields at construction and exposes them through getters.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.request.root.RootMappingProperties;

public class RootMappingWrapper {
    // specifies what key field to pull
    private final String dataId;
    // path to the data
    private final String dataPath;

    /**
     * Taken from the config's binaryResponse flag when the wrapper is constructed.
     */
    private final boolean isBinary;

    public RootMappingWrapper(final RootMappingProperties config) {
        this.dataId = config.dataId();
        this.dataPath = config.dataPath();
        this.isBinary = config.binaryResponse();
    }

    public String dataId() {
        return dataId;
    }

    public String dataPath() {
        return dataPath;
    }

    public boolean isBinary() {
        return isBinary;
    }
}
