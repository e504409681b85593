/*
 * Supplies a body stream that yields no bytes but keeps the HTTP response, so closing the stream
 * closes the response.
 */
package com.ixsadex.connector.components.httpclient.apache.stream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;

public class EmptyResponseInputStream extends InputStream {

    private final CloseableHttpResponse response;

    public EmptyResponseInputStream(CloseableHttpResponse response) {
        this.response = response;
    }

    @Override
    public int read() throws IOException {
        // Every read reports end of stream, so callers see an empty body.
        return -1;
    }

    @Override
    public void close() throws IOException {
        response.close();
    }
}
