/*
 * Carries one binary stream along with its content type and resource name, with Lombok generating
 * the getters, equals and builder. Closing it closes the stream, if there is one, and only logs a
 * failure instead of throwing.
 */
package com.ixsadex.connector.plugins.jdbc.client;

import java.io.InputStream;

import lombok.Builder;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Builder
public final class BinaryContent implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(BinaryContent.class);
    private final InputStream inputStream;
    private final String contentType;
    private final String resourceName;

    @Override
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                log.warn("Closing input stream failed ", e);
            }
        }
    }
}
