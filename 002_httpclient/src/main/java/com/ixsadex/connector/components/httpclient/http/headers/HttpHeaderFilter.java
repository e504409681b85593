/*
 * Connects a HeadersProvider to the JAX-RS filter chain. Before each request it asks the provider
 * for headers, keyed by the request URI, and adds them. After each response it reports the URI,
 * status and request properties back to the same provider. In both cases the provider sees the
 * request properties as a map built from the request context.
 */
package com.ixsadex.connector.components.httpclient.http.headers;

import com.ixsadex.connector.components.httpclient.features.HeadersProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHeaderFilter implements ClientFilter {

    private static final Logger logger = LoggerFactory.getLogger(HttpHeaderFilter.class);

    private final HeadersProvider headersProvider;

    public HttpHeaderFilter(final HeadersProvider headersProvider) {
        this.headersProvider = headersProvider;
    }

    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
        // Headers are added, not replaced, so a value for a name that is already present becomes
        // an extra value.
        final Map<String, Object> headers = getHeaders(requestContext);

        headers.forEach((key, value) -> {
            requestContext.getHeaders().add(key, value);
            logger.debug("adding header -> [{}: {}]", key, value);
        });
    }

    @Override
    public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext) {
        // Only the status comes from the response context; the URI and properties come from the
        // request context of the same call.
        headersProvider.handleResponse(new DefaultResponseInfo(requestContext.getUri(), responseContext.getStatus(), getProperties(requestContext)));
    }

    private Map<String, Object> getHeaders(final ClientRequestContext requestContext) throws IOException {
        try {
            // The RequestInfo builds the property map only when properties() is called, and builds
            // a fresh one on each call.
            return headersProvider.getHeaders(requestContext.getUri(), new HeadersProvider.RequestInfo() {
                @Override
                public Map<String, Object> properties() {
                    return HttpHeaderFilter.this.getProperties(requestContext);
                }
            });
        } catch (UncheckedIOException e) {
            // A provider can raise an IOException wrapped as UncheckedIOException. Unwrapping it
            // lets filter throw the checked IOException that the JAX-RS contract declares.
            throw e.getCause();
        }
    }

    Map<String, Object> getProperties(final ClientRequestContext requestContext) {
        // With no properties, an empty map is returned without building a stream.
        if (requestContext.getPropertyNames().isEmpty()) {
            return Collections.emptyMap();
        }

        return requestContext.getPropertyNames()
                .stream()
                .collect(Collectors.toMap(key -> key, requestContext::getProperty));
    }


}
