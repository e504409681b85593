/*
 * Produces a copy of the request values with every ${LW_PARENT_DATA_KEY} placeholder in the
 * endpoint, query values and body replaced by a given value, while the service URL, headers and
 * method are copied unchanged. For example, the endpoint "/users/${LW_PARENT_DATA_KEY}/orders"
 * with value "42" becomes "/users/42/orders".
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildRequestResolver {

    private static final String LW_PARENT_DATA_KEY = "${LW_PARENT_DATA_KEY}";

    public RequestValues resolveAdditionalRequest(RequestValues requestValues, String paramValue) {
        String replacedEndpoint = requestValues.endpoint().replace(LW_PARENT_DATA_KEY, paramValue);
        Map<String, List<String>> replacedQueries = replaceQueryParams(requestValues.queries(), paramValue);
        String replacedBody = requestValues.body();
        // A null body stays null, since String.replace would fail on it.
        if (requestValues.body() != null) {
            replacedBody = requestValues.body().replace(LW_PARENT_DATA_KEY, paramValue);
        }
        return RequestValues.builder()
                .serviceUrl(requestValues.serviceUrl())
                .endpoint(replacedEndpoint)
                .additionalHeaders(requestValues.additionalHeaders())
                .queries(replacedQueries)
                .body(replacedBody)
                .methodType(requestValues.methodType())
                .build();
    }

    private Map<String, List<String>> replaceQueryParams(Map<String, List<String>> queries, String queryKey) {
        // Null or empty queries become an immutable empty map, not the original reference.
        if (queries == null || queries.isEmpty()) {
            return Map.of();
        }
        Map<String, List<String>> replacedQueries = new HashMap<>();
        // Only values are substituted, never keys, and every occurrence of the placeholder within
        // a value is replaced.
        queries.forEach((key, list) -> list.forEach(value -> {
            if (value.contains(LW_PARENT_DATA_KEY)) {
                addQueryValue(replacedQueries, key, value.replace(LW_PARENT_DATA_KEY, queryKey));
            } else {
                addQueryValue(replacedQueries, key, value);
            }
        }));
        return replacedQueries;
    }

    /**
     * Groups values under their key in mutable lists, keeping the order in which they arrive for
     * each key.
     */
    private void addQueryValue(Map<String, List<String>> map, String key, String value) {
        if (map.containsKey(key)) {
            map.get(key).add(value);
        } else {
            List<String> list = new ArrayList<>();
            list.add(value);
            map.put(key, list);
        }
    }
}
