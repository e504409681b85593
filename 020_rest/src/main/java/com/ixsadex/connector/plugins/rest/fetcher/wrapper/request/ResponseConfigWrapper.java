/*
 * Holds the parsing settings for one request's response and derives two flags from whether a
 * custom Solr field is set and whether the response is binary.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper.request;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.config.request.parse.ResponseConfiguration;

public class ResponseConfigWrapper  {

    public ResponseConfigWrapper(ResponseConfiguration config) {
        this.dataId = config.dataId();
        this.dataPath = config.dataPath();
        this.customSolrField = config.customSolrField();
        this.isBinaryParsing = config.binaryResponse();
        // True only with no custom field and a non-binary response. It reads customSolrField, so
        // it must follow that assignment.
        this.indexAdditional = Strings.isNullOrEmpty(this.customSolrField) && !config.binaryResponse();
        this.parentIdKey = config.parentIdKey();
        this.parentNestedData = config.parentNestedData();
        // Depends on indexAdditional, so it must come after it. It is true only for a non-binary
        // response with a custom field. For example, field "content" with binary false gives merge
        // true and indexAdditional false, while binary true makes both flags false.
        this.mergeChildResponse = !this.indexAdditional && !this.isBinaryParsing;
    }

    private final String dataId;
    private final String dataPath;
    private final String customSolrField;
    private final boolean isBinaryParsing;
    private final boolean indexAdditional;
    private final boolean mergeChildResponse;
    private final String parentIdKey;
    private final String parentNestedData;

    public String dataId() {
        return dataId;
    }

    public String dataPath() {
        return dataPath;
    }

    public String customSolrField() {
        return customSolrField;
    }

    public String parentIdKey() {
        return parentIdKey;
    }

    public boolean isBinaryParsing() {
        return isBinaryParsing;
    }

    public boolean indexAdditional() {
        return indexAdditional;
    }

    public String parentNestedData() {
        return parentNestedData;
    }

    public boolean mergeChildResponse() {
        return mergeChildResponse;
    }

}
