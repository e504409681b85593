package com.ixsadex.connector.components.httpclient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.Response;

/**
 * A JAX-RS response's entity stream; closing it closes the stream, then the response.
 */
public class ResponseInputStream extends FilterInputStream {

    private final Response response;

    public ResponseInputStream(Response response, InputStream inputStream) {
        super(inputStream);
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
