/*
 * Immutable description of one outgoing HTTP request. Lombok's @NonNull makes construction throw
 * NullPointerException when the service URL, endpoint or method is null, while headers, queries
 * and body may stay null.
 */
package com.ixsadex.connector.plugins.rest.fetcher.wrapper;

import com.ixsadex.connector.plugins.rest.config.types.HttpMethodTypes;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class RequestValues {
    @NonNull String serviceUrl;
    @NonNull String endpoint;
    @NonNull HttpMethodTypes methodType;
    Map<String, String> additionalHeaders;
    Map<String, List<String>> queries;
    String body;
}
