/*
 * Immutable POST request description. It carries the same URL, endpoint, header and query values
 * as the GET form, plus a body entity built from RequestValues with a media type the caller
 * chooses. RequestInfo's default methods turn these into the URI and headers.
 */
package com.ixsadex.connector.plugins.rest.client.request;

import com.ixsadex.connector.components.httpclient.request.PostRequestBody;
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
public final class PostRequestInfo implements RequestInfo {
    /**
     * build() throws NullPointerException when serviceUrl or endpoint is null; the maps and entity
     * are unchecked.
     */
    @NonNull
    private final String serviceUrl;
    @NonNull
    private final String endpoint;
    private final Map<String, String> additionalHeaders;
    private final Map<String, List<String>> queries;
    private final PostRequestBody entity;

    public static PostRequestInfoBuilder builder(RequestValues requestValues, String postBodyType) {
        // The body from RequestValues is wrapped with postBodyType as its media type; RestClient
        // passes application/json.
        PostRequestBody entity = PostRequestBody.builder().data(requestValues.body()).mediaType(postBodyType).build();
        return new PostRequestInfoBuilder()
                .serviceUrl(requestValues.serviceUrl())
                .endpoint(requestValues.endpoint())
                .queries(requestValues.queries())
                .additionalHeaders(requestValues.additionalHeaders())
                .entity(entity);
    }
}
