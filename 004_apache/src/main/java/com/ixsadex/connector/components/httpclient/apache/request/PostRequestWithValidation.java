/*
 * Pairs a PostRequest with its accepted status groups. @Singular adds groups one by one through
 * validStatusResponse(...) and freezes the list at build time; nothing here rejects a null
 * request.
 */
package com.ixsadex.connector.components.httpclient.apache.request;

import com.ixsadex.connector.components.httpclient.apache.status.HttpStatusGroup;
import com.ixsadex.connector.components.httpclient.request.PostRequest;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A POST request with the status groups whose responses are parsed.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public final class PostRequestWithValidation {
    private final PostRequest request;
    @Singular
    private final List<HttpStatusGroup> validStatusResponses;
}
