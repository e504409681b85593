/*
 * Immutable result made by the Lombok builder; status defaults to 0, and headers and parsedObject
 * default to null when the builder leaves them unset.
 */
package com.ixsadex.connector.components.httpclient.apache.response;

import com.ixsadex.connector.components.httpclient.common.HttpHeaders;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Status, headers and the body parsed into T.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public final class ParsedResponse<T> {
    private final int status;
    private final HttpHeaders headers;
    private final T parsedObject;
}
