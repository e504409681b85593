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

    private final Map<String, EndpointRequestWrapper> endpointRequests;
    private final String serviceUrl;

    @Inject
    public ServiceEndpointsWrapper(final RestConfig config) {
        // Keyed by each root request's unique key. Collectors.toMap throws IllegalStateException
        // when two endpoints produce the same key.
        this.endpointRequests = config.properties().serviceEndpoints().stream()
                                        .map(EndpointRequestWrapper::new)
                                        .collect(Collectors.toMap(
                                                endpointRequestWrapper -> endpointRequestWrapper.mainRequest().uniqueRequestKey(),
                                                endpointRequestWrapper -> endpointRequestWrapper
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
     * The argument must be a unique request key, not a raw endpoint. An unknown key yields null
     * from the map and a NullPointerException here.
     */
    public RootRequestWrapper mainRequest(final String endpoint) {
        return this.endpointRequests.get(endpoint).mainRequest();
    }

    /**
     * A child whose flags are set for several modes appears in each matching list.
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

    public List<ChildRequestWrapper> additionalRequestBinaryDataIndex(final String endpoint) {
        return this.endpointRequests.get(endpoint).childRequestWrappers().stream()
                .filter(ChildRequestWrapper::indexChildAsBinary)
                .collect(Collectors.toList());
    }

    /**
     * Searches only the children flagged for indexing, compares endpoints ignoring case, and
     * returns the first match. Throws when nothing matches.
     */
    public ChildRequestWrapper additionalRequestsIndex(final String endpoint, final String additionalEndpoint) {
        final Optional<ChildRequestWrapper> optionalWrapper = this.additionalRequestsIndex(endpoint).stream()
                .filter(e -> e.dataRequest().endpoint().equalsIgnoreCase(additionalEndpoint))
                .findFirst();
        return optionalWrapper.orElseThrow(() -> RestRuntimeException.create("No additional request found for endpoint " + endpoint));
    }
}
