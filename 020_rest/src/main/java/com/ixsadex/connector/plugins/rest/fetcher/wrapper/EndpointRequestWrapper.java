/*
 * Builds the wrappers for one configured endpoint: a root request wrapper and one
 * ChildRequestWrapper per configured child request, kept in configuration order. All wrapping
 * happens eagerly in the constructor, so errors in a child configuration, such as an unknown HTTP
 * method, surface when the endpoint is built.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.EndpointProperties;

import java.util.List;
import java.util.stream.Collectors;

public class EndpointRequestWrapper {
    private final RootRequestWrapper rootRequestWrapper;
    private final List<ChildRequestWrapper> additionalRequestWrappers;

    public EndpointRequestWrapper(final EndpointProperties config) {
        this.rootRequestWrapper = new RootRequestWrapper(config.rootRequest());
        this.additionalRequestWrappers = config.childrenRequests()
                .stream()
                .map(ChildRequestWrapper::new)
                .collect(Collectors.toList());
    }

    public RootRequestWrapper mainRequest() {
        return rootRequestWrapper;
    }

    public List<ChildRequestWrapper> childRequestWrappers() {
        return additionalRequestWrappers;
    }
}
