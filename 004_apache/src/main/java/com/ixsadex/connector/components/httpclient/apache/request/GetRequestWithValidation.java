/*
 * Pairs a GetRequest with the status groups that are accepted. @Singular gives the builder
 * validStatusResponse(...) to add one group at a time, and the built list is immutable; the
 * request itself has no null check.
 */
package com.ixsadex.connector.components.httpclient.apache.request;

import com.ixsadex.connector.components.httpclient.apache.status.HttpStatusGroup;
import com.ixsadex.connector.components.httpclient.request.GetRequest;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A GET request with the status groups whose responses are parsed.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public final class GetRequestWithValidation {
    private final GetRequest request;
    @Singular
    private final List<HttpStatusGroup> validStatusResponses;
}
