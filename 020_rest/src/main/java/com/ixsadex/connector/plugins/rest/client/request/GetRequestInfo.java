/*
 * Immutable GET request description whose service URL, endpoint, headers and query map come from
 * RequestValues; URI and header building come from RequestInfo's default methods.
 */
package com.ixsadex.connector.plugins.rest.client.request;

import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@EqualsAndHashCode
@Getter
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public final class GetRequestInfo implements RequestInfo {
    @NonNull
    private final String serviceUrl;
    @NonNull
    private final String endpoint;
    /**
     * The two maps are not null-checked, but uri() and httpHeaders() iterate them, so they must be
     * non-null before either is called.
     */
    private final Map<String, String> additionalHeaders;
    private final Map<String, List<String>> queries;

    public static GetRequestInfoBuilder builder(RequestValues requestValues) {
        return new GetRequestInfoBuilder()
                .serviceUrl(requestValues.serviceUrl())
                .endpoint(requestValues.endpoint())
                .queries(requestValues.queries())
                .additionalHeaders(requestValues.additionalHeaders());
    }
}
