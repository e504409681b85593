package com.ixsadex.connector.components.httpclient.apache.response;

import com.ixsadex.connector.components.httpclient.common.HttpHeaders;

import java.io.InputStream;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Status, headers and the parsed body when the status was accepted; otherwise the unread body
 * stream, which the caller closes.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public final class ValidatedResponse<T> {
    private final int status;
    private final HttpHeaders headers;
    private final T parsedObject;
    private final InputStream unprocessedInputStream;
}
