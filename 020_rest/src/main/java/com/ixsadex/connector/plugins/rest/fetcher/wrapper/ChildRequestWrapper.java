/*
 * Wraps one configured child request as a DataRequestWrapper plus a ChildMappingWrapper, and
 * derives from the mapping which handling mode applies.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.request.child.ChildRequestProperties;

public class ChildRequestWrapper {
    private final DataRequestWrapper additionalDataRequest;
    private final ChildMappingWrapper additionalDataMapping;

    public ChildRequestWrapper(final ChildRequestProperties config) {
        this.additionalDataRequest = new DataRequestWrapper(config.dataRequest());
        this.additionalDataMapping = new ChildMappingWrapper(config.childResponseMapping());
    }

    public DataRequestWrapper dataRequest() {
        return additionalDataRequest;
    }

    public ChildMappingWrapper mapping() {
        return additionalDataMapping;
    }

    /**
     * For any mapping exactly one of mergeChildInfo, indexChildInfo and indexChildAsBinary is
     * true. Binary wins. Otherwise a configured custom Solr field means merge, and no field means
     * separate indexing.
     */
    public boolean mergeChildInfo() {
        return !additionalDataMapping.indexAdditional() && !additionalDataMapping.isBinary();
    }

    public boolean indexChildInfo() {
        return additionalDataMapping.indexAdditional() && !additionalDataMapping.isBinary();
    }

    public boolean indexChildAsBinary() {
        return additionalDataMapping.isBinary();
    }
}
