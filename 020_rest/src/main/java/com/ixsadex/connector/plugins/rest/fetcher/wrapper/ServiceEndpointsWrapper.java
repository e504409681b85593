/*
 * Turns the configured service endpoints into a map from a per-endpoint key to its
 * EndpointRequestWrapper, then serves lookups by that key. A lookup returns either the root
 * request or the child requests filtered by their merge, index or binary-index flag. The map is
 * built once in the constructor and never changes. Every lookup calls get on the map, so a key
 * that is not in it makes the chained call throw NullPointerException.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.exception.RestRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ServiceEndpointsWrapper {

    /**
     * Keys are root unique keys, with "-" and the queries map's string form appended when several
     * endpoints share the same root key.
     */
    private final Map<String, EndpointRequestWrapper> endpointRequests;
    private final String serviceUrl;

    @Inject
    public ServiceEndpointsWrapper(final RestConfig config) {
        final List<EndpointRequestWrapper> wrappers = config.properties().serviceEndpoints().stream()
                                        .map(EndpointRequestWrapper::new)
                                        .collect(Collectors.toList());
        // Counts how many endpoints produce each root key; two endpoints with queries {a:[1],
        // b:[2]} and {a:[2], b:[1]} both count 2, so both get the queries suffix.
        final Map<String, Long> keyCounts = wrappers.stream()
                                        .collect(Collectors.groupingBy(w -> w.mainRequest().uniqueRequestKey(), Collectors.counting()));
        // Keyed by each root request's unique key. A key shared by endpoints whose query values
        // differ only in which key holds them gets each endpoint's queries appended; a unique key
        // keeps the form that earlier crawls stored. Collectors.toMap throws IllegalStateException
        // when two endpoints are still the same.
        this.endpointRequests = wrappers.stream()
                                        .collect(Collectors.toMap(
                                                w -> keyCounts.get(w.mainRequest().uniqueRequestKey()) == 1
                                                        ? w.mainRequest().uniqueRequestKey()
                                                        : w.mainRequest().uniqueRequestKey() + "-" + w.mainRequest().dataRequest().queries(),
                                                w -> w
                                        ));
        this.serviceUrl = config.properties().serviceURL();
    }

    public Map<String, EndpointRequestWrapper> endpointRequests() {
        return this.endpointRequests;
    }

    public String serviceUrl() {
        return this.serviceUrl;
    }

    /**
     * The argument is a key of endpointRequests, not an endpoint path.
     */
    public RootRequestWrapper mainRequest(final String endpoint) {
        return this.endpointRequests.get(endpoint).mainRequest();
    }

    /**
     * Each call builds a new list of the child requests whose mergeChildInfo flag is set, in
     * configuration order.
     */
    public List<ChildRequestWrapper> additionalRequestsMerge(final String endpoint) {
        return this.endpointRequests.get(endpoint).childRequestWrappers().stream()
                .filter(ChildRequestWrapper::mergeChildInfo)
                .collect(Collectors.toList());
    }

    public List<ChildRequestWrapper> additionalRequestsIndex(final String endpoint) {
        return this.endpointRequests.get(endpoint).childRequestWrappers().stream()
                .filter(ChildRequestWrapper::indexChildInfo)
                .collect(Collectors.toList());
    }

    /**
     * Same as the other filters, keeping only children flagged for binary indexing.
     */
    public List<ChildRequestWrapper> additionalRequestBinaryDataIndex(final String endpoint) {
        return this.endpointRequests.get(endpoint).childRequestWrappers().stream()
                .filter(ChildRequestWrapper::indexChildAsBinary)
                .collect(Collectors.toList());
    }

    /**
     * Searches only index children, matches the child endpoint ignoring case, takes the first
     * match, and throws RestRuntimeException naming the parent key when none matches.
     */
    public ChildRequestWrapper additionalRequestsIndex(final String endpoint, final String additionalEndpoint) {
        final Optional<ChildRequestWrapper> optionalWrapper = this.additionalRequestsIndex(endpoint).stream()
                .filter(e -> e.dataRequest().endpoint().equalsIgnoreCase(additionalEndpoint))
                .findFirst();
        return optionalWrapper.orElseThrow(() -> RestRuntimeException.create("No additional request found for endpoint " + endpoint));
    }
}
