package com.ixsadex.connector.components.httpclient.features;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * Used to provide additional headers to each outgoing request.
 * For the purpose of observing API responses this API also provides a callback, which can be
 * used for auditing or tracking.
 */
@Deprecated
public interface HeadersProvider {

    /**
     * Called by HttpHeaderFilter once per outgoing request; every returned entry is added as a
     * request header.
     */
    Map<String, Object> getHeaders(URI finalUri, RequestInfo requestInfo);

    /**
     * Receives the URI and status of each response; by default it does nothing.
     */
    default void handleResponse(ResponseInfo responseInfo) {
        // noop
    }

    interface RequestInfo {
        /**
         * Defaults to an empty map, never null.
         */
        default Map<String, Object> properties() {
            return Collections.emptyMap();
        }
    }

    interface ResponseInfo {

        URI uri();

        int httpStatus();

        default Map<String, Object> requestProperties() {
            return Collections.emptyMap();
        }

    }

}
