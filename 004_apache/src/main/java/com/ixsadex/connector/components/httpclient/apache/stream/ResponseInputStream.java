/*
 * Wraps an Apache response's body so that one close releases both. The finally block closes the
 * response even when closing the content throws. If both throw, the response's exception replaces
 * the first one.
 */
package com.ixsadex.connector.components.httpclient.apache.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * The response body; closing it closes the content, then the response.
 */
public class ResponseInputStream extends FilterInputStream {

    private final CloseableHttpResponse response;

    public ResponseInputStream(InputStream content, CloseableHttpResponse response) {
        super(content);
        this.response = response;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            response.close();
        }
    }
}
