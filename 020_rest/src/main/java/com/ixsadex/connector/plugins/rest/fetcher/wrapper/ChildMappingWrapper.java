/*
 * Copies the response-mapping settings for one child request into immutable fields at construction
 * and hands them out through plain getters.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.config.request.child.ChildMappingProperties;

public class ChildMappingWrapper {
    private final String childDataPath;
    private final String customSolrField;
    private final String parentIdKey;
    private final String parentNesteData;
    private final boolean indexAdditional;
    private final String childDataId;
    private final boolean isBinary;

    public ChildMappingWrapper(final ChildMappingProperties config) {
        this.childDataPath = config.childDataPath();
        this.customSolrField = config.customSolrField();
        this.parentIdKey = config.parentIdKey();
        this.parentNesteData = config.parentNestedData();
        // Derived once from the custom Solr field. A null or empty field gives true, so "" gives
        // true and a field such as "extra" gives false. ChildRequestWrapper combines this flag
        // with isBinary to choose between merge, index and binary handling.
        this.indexAdditional = Strings.isNullOrEmpty(customSolrField);
        this.childDataId = config.childDataId();
        this.isBinary = config.binaryResponse();
    }

    public String childDataPath() {
        return childDataPath;
    }

    public String customSolrField() {
        return customSolrField;
    }

    public String parentIdKey() {
        return parentIdKey;
    }

    /**
     * Returns the value read from the config's parentNestedData setting.
     */
    public String parentNestedData() {
        return parentNesteData;
    }

    public boolean indexAdditional() {
        return indexAdditional;
    }

    public String childDataId() {
        return childDataId;
    }

    public boolean isBinary() {
        return isBinary;
    }
}
