/*
 * Packages an HttpHeaderFilter as a JAX-RS Feature, so a client can enable header handling with
 * one registration.
 */
package com.ixsadex.connector.components.httpclient.http.headers;

import com.ixsadex.connector.components.httpclient.features.HeadersProvider;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class HttpHeaderHandlerFeature implements Feature {

    private final ClientFilter filter;

    private HttpHeaderHandlerFeature(final ClientFilter filter) {
        this.filter = filter;
    }

    /**
     * This is the only way to build the feature, and each call wraps the provider in a new filter.
     */
    public static HttpHeaderHandlerFeature create(final HeadersProvider headersProvider) {
        final HttpHeaderFilter filter = new HttpHeaderFilter(headersProvider);

        return new HttpHeaderHandlerFeature(filter);
    }

    @Override
    public boolean configure(final FeatureContext context) {
        // Registering the one ClientFilter instance installs it as both a request and a response
        // filter. Returning true tells JAX-RS the feature is enabled.
        context.register(filter);

        return true;
    }
}
