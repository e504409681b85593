/*
 * Deserializes a response body stream into a requested type with Jackson, rethrowing any failure
 * as a ClientException carrying the HTTP status; instances are built only through the builder.
 */
package com.ixsadex.connector.components.httpclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;

import java.io.InputStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ResponseParser {
    /**
     * Defaults to a plain ObjectMapper; an explicit null fails Lombok's null check.
     */
    @NonNull
    @Builder.Default
    private final ObjectMapper mapper = new ObjectMapper();
    public <T> T readValue(InputStream inputStream, int responseStatus, Class<T> clazz) throws ClientException {
        try {
            return mapper.readValue(inputStream, clazz);
        } catch (Exception e) {
            // Any Exception, including read errors, becomes a ClientException with the status.
            throw ClientException.create(e.getMessage(), responseStatus, e);
        }
    }
}
