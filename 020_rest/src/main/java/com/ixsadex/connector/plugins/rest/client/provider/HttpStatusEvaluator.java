/*
 * Accepts a response whose status is 2xx. For any other status it throws ClientException carrying
 * the request URI, the status code and the response body read as UTF-8 text.
 */
package com.ixsadex.connector.plugins.rest.client.provider;

import com.ixsadex.connector.components.httpclient.apache.status.DefaultHttpStatusGroup;
import com.ixsadex.connector.components.httpclient.apache.status.HttpStatusGroup;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class HttpStatusEvaluator {
    public static final HttpStatusGroup SUCCESS_GROUP = DefaultHttpStatusGroup.SUCCESS_2XX;

    private HttpStatusEvaluator() {
    }

    public static void evaluate(URI uri, Response response) throws ClientException {
        // An absent input stream becomes null, and the thrown exception then carries a null
        // message.
        evaluate(uri, response.getStatus(), response.getInputStream().orElse(null));
    }

    private static void evaluate(URI uri, int status, InputStream stream) throws ClientException {
        if (isSuccessStatus(status)) {
            return;
        }

        // For example, a 404 whose body reads "not found" produces ClientException with the URI,
        // 404 and that text; reading the body uses up the stream.
        String message = Objects.nonNull(stream) ? extract(stream) : null;
        throw ClientException.create(uri.toString(), status, message);
    }

    private static boolean isSuccessStatus(int status) {
        return SUCCESS_GROUP.inRange(status);
    }

    private static String extract(InputStream stream) throws ClientException {
        try {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // If the body cannot be read, this exception, built from the IOException message,
            // replaces the status error, and the status code is lost.
            throw ClientException.create(e.getMessage(), e);
        }
    }
}
