/*
 * Wraps one root request configuration as its data request and its response mapping, and derives a
 * string key from the request's endpoint, HTTP method, query keys, query values and body. The key
 * is built once in the constructor from the data request wrapper and is returned unchanged
 * afterwards.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.request.root.RootRequestProperties;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RootRequestWrapper {

    private final DataRequestWrapper dataRequestWrapper;
    private final RootMappingWrapper dataObjectMappingWrapper;
    private final String uniqueRequestKey;

    public RootRequestWrapper(final RootRequestProperties config) {
        this.dataRequestWrapper = new DataRequestWrapper(config.dataRequest());
        this.dataObjectMappingWrapper = new RootMappingWrapper(config.rootResponseMapping());
        // Must run after dataRequestWrapper is assigned, because buildServiceEndpointKey reads
        // every part of the key from it.
        this.uniqueRequestKey = buildServiceEndpointKey();
    }

    public DataRequestWrapper dataRequest() {
        return this.dataRequestWrapper;
    }

    public String uniqueRequestKey() {
        return this.uniqueRequestKey;
    }

    public String rootEndpoint() {
        return this.dataRequestWrapper.endpoint();
    }

    public RootMappingWrapper mapping() {
        return this.dataObjectMappingWrapper;
    }

    private String buildServiceEndpointKey() {
        final String httpMethod = this.dataRequestWrapper.method().getDisplayName();
        final String endpoint = this.dataRequestWrapper.endpoint();
        final String bodyRequest = this.dataRequestWrapper.body();
        final Set<String> queryKeys = this.dataRequestWrapper.queries().keySet();
        // Values from all query keys are flattened into one set, so which key held a value is lost
        // and repeated values collapse: {a:[1], b:[2]} and {a:[2], b:[1]} give the same value
        // part.
        final Set<String> queryValues = this.dataRequestWrapper.queries().entrySet().stream()
                .flatMap(e -> e.getValue().stream())
                .collect(Collectors.toSet());

        // Parts are joined with "-"; endpoint "/items", a method displayed as GET, queries
        // {page:[1]} and an empty body give "/items-GET-[page]-[1]-".
        final String serviceEndpointKey = String.format("%s-%s-%s-%s-%s", endpoint, httpMethod, Arrays.toString(queryKeys.toArray()),
                Arrays.toString(queryValues.toArray()), bodyRequest);
        log.info("Service endpoint unique key is {}", serviceEndpointKey);
        return serviceEndpointKey;
    }
}
