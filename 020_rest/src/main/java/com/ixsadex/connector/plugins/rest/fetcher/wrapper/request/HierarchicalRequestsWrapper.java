/*
 * Builds a map of configured REST requests keyed by normalized object type, linking each request
 * under its parent so callers can start from the root requests and walk down to their children.
 * The constructor wraps each configured request and builds the tree once, and afterwards the map
 * is only read.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper.request;

import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.exception.RestRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public class HierarchicalRequestsWrapper {

    private final String serviceUrl;

    private final Map<String, RequestNode> requestTree;

    @Inject
    public HierarchicalRequestsWrapper(RestConfig config) {
        this.serviceUrl = config.properties().serviceURL();
        // A missing configuration list yields an empty tree rather than an exception.
        val list = Optional.ofNullable(config.properties().requestConfigurations()).orElseGet(Collections::emptyList).stream()
                .map(m-> {
                    return m.request();
                })
                .map(RequestPropertiesWrapper::new)
                .collect(Collectors.toList());
        this.requestTree = buildTree(list);
    }

    public List<RequestPropertiesWrapper> getRootRequests() {
        // The result follows HashMap iteration order, not configuration order.
        return requestTree.entrySet().stream().filter(entry -> entry.getValue().request().isRootRequest())
                .map(r -> r.getValue().request).collect(Collectors.toList());
    }

    /**
     * Keys were lowercased and stripped when the tree was built, but the argument is used as
     * given, and an unknown type throws.
     */
    public RequestPropertiesWrapper getRequest(String objectType) {
        if(requestTree.containsKey(objectType)) {
            return requestTree.get(objectType).request();
        }
        throw RestRuntimeException.create("Request not found for objectType: " + objectType);
    }

    public String serviceUrl(){
        return this.serviceUrl;
    }

    private class RequestNode {
        private RequestPropertiesWrapper request;
        private List<RequestNode> children;

        public RequestNode(RequestPropertiesWrapper request) {
            this.request = request;
            this.children = new ArrayList<>();
        }

        public RequestPropertiesWrapper request() {
            return this.request;
        }

    }

    private Map<String, RequestNode> buildTree(List<RequestPropertiesWrapper> requests) {
        Map<String, RequestNode> nodesById = new HashMap<>();

        // Primero, crear nodos para los requests raíz
        requests.stream().filter(RequestPropertiesWrapper::isRootRequest).forEach(request -> {
            RequestNode node = new RequestNode(request);
            nodesById.put(request.objectType(), node);
        });

        // Segundo, enlazar nodos a sus padres
        requests.stream().filter(request -> !request.isRootRequest()).forEach(request -> {
            // Only parents stored earlier are found. Roots always are, but a grandchild links only
            // if its parent comes before it in the list. Otherwise it is logged and dropped, and
            // its own children then fail the same lookup.
            RequestNode parent = nodesById.get(request.parentObjectType());
            if (parent != null) {
                RequestNode node = new RequestNode(request);
                parent.children.add(node);
                // A repeated object type replaces the map entry, though the earlier node stays in
                // its parent's child list.
                nodesById.put(request.objectType(), node);
            } else {
                log.warn("Parent not found for request: {}", request.objectType());
            }
        });
        return nodesById;
    }

    public List<RequestPropertiesWrapper> getChildrenRequests(String objectType) {
        if (requestTree.containsKey(objectType)) {
            // Children keep the order they were linked in, and a type with no children gives an
            // empty list.
            return requestTree.get(objectType).children.stream().map(childNodeRequest -> childNodeRequest.request)
                    .collect(Collectors.toList());
        }
        throw RestRuntimeException.create("Request not found for objectType: " + objectType);
    }

}
