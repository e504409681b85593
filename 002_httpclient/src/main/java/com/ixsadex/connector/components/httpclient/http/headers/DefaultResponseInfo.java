/*
 * Immutable holder for what a header provider learns about a finished request: its URI, its HTTP
 * status and the request properties.
 */
package com.ixsadex.connector.components.httpclient.http.headers;

import com.ixsadex.connector.components.httpclient.features.HeadersProvider;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

class DefaultResponseInfo implements HeadersProvider.ResponseInfo {

    private final URI uri;
    private final int httpStatus;
    private final Map<String, Object> requestProperties;

    public DefaultResponseInfo(final URI uri, final int httpStatus, final Map<String, Object> requestProperties) {
        this.uri = uri;
        this.httpStatus = httpStatus;
        // Null becomes an empty map, so requestProperties never returns null. A non-null map is
        // kept as given, not copied.
        this.requestProperties = requestProperties != null ? requestProperties : Collections.emptyMap();
    }

    @Override
    public URI uri() {
        return uri;
    }

    @Override
    public int httpStatus() {
        return httpStatus;
    }

    @Override
    public Map<String, Object> requestProperties() {
        return requestProperties;
    }
}
