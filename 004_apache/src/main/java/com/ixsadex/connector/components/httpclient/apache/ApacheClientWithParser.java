/*
 * Sends requests through a wrapped Client and uses a ResponseParser to turn the response body into
 * an object of a class the caller gives. Plain GetRequest and PostRequest sends always parse the
 * body and return a ParsedResponse. The validation variants first check the status against a list
 * of allowed status groups and parse only when it matches; otherwise they return the raw stream
 * unread inside a ValidatedResponse. Both paths share one stream-parsing helper, which closes the
 * stream after parsing and throws when the response has no stream. Missing response headers are
 * replaced with an empty header set.
 */
package com.ixsadex.connector.components.httpclient.apache;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.ResponseParser;
import com.ixsadex.connector.components.httpclient.apache.request.GetRequestWithValidation;
import com.ixsadex.connector.components.httpclient.apache.request.PostRequestWithValidation;
import com.ixsadex.connector.components.httpclient.apache.response.ParsedResponse;
import com.ixsadex.connector.components.httpclient.apache.response.ValidatedResponse;
import com.ixsadex.connector.components.httpclient.apache.status.HttpStatusGroup;
import com.ixsadex.connector.components.httpclient.common.HttpHeaders;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheClientWithParser {

    private static final Logger logger = LoggerFactory.getLogger(ApacheClientWithParser.class);

    private final Client client;
    private final ResponseParser responseParser;

    public ApacheClientWithParser(Client client, ResponseParser responseParser) {
        this.client = client;
        this.responseParser = responseParser;
    }

    public <T> ParsedResponse<T> send(GetRequest request, Class<T> responseType) throws ClientException {
        Response response = client.send(request);
        return parse(response, responseType);
    }

    public <T> ParsedResponse<T> send(PostRequest request, Class<T> responseType) throws ClientException {
        Response response = client.send(request);
        return parse(response, responseType);
    }

    public <T> ValidatedResponse<T> send(GetRequestWithValidation request, Class<T> responseType) throws ClientException {
        Response response = client.send(request.request());
        return validateAndParse(response, responseType, request.validStatusResponses());
    }

    public <T> ValidatedResponse<T> send(PostRequestWithValidation request, Class<T> responseType) throws ClientException {
        Response response = client.send(request.request());
        return validateAndParse(response, responseType, request.validStatusResponses());
    }

    private <T> ValidatedResponse<T> validateAndParse(Response response, Class<T> responseType, List<HttpStatusGroup> validStatusResponses) throws ClientException {
        // A status counts as valid if it falls in any of the allowed groups. An empty list matches
        // nothing, so the body is then never parsed and is returned only as the raw stream.
        boolean validResponse = validStatusResponses.stream().anyMatch(r -> r.inRange(response.getStatus()));
        T parsedResponse = null;
        InputStream unprocessedInputStream = null;
        if (validResponse) {
            // Parsing consumes and closes the stream. A response without a stream throws a
            // ClientException here instead of producing a null parsed object.
            parsedResponse = parse(response.getInputStream(), response.getStatus(), responseType);
        } else {
            // For a status that is not accepted, this code does not close the stream; the caller
            // who receives it is responsible for reading or closing it. An absent stream becomes
            // null.
            unprocessedInputStream = response.getInputStream().orElse(null);
        }
        return ValidatedResponse.<T>builder()
                .parsedObject(parsedResponse)
                .status(response.getStatus())
                .headers(Objects.isNull(response.getHeaders()) ? HttpHeaders.builder().build() : response.getHeaders())
                .unprocessedInputStream(unprocessedInputStream)
                .build();
    }

    private <T> ParsedResponse<T> parse(Response response, Class<T> responseType) throws ClientException {
        // Unlike validateAndParse, this path parses whatever the status is, so error bodies are
        // also handed to the parser along with their status code.
        T parsedObject = parse(response.getInputStream(), response.getStatus(), responseType);
        return ParsedResponse.<T>builder()
                .status(response.getStatus())
                .headers(Objects.isNull(response.getHeaders()) ? HttpHeaders.builder().build() : response.getHeaders())
                .parsedObject(parsedObject)
                .build();
    }

    /**
     * The finally block closes the stream whether the parser returns or throws. A failure to close
     * is only logged, so it never replaces the parsed value or the parser's own exception.
     */
    private <T> T parse(Optional<InputStream> op, int status, Class<T> responseType) throws ClientException {
        if (op.isPresent()) {
            InputStream inputStream = null;
            try {
                inputStream = op.get();
                return responseParser.readValue(inputStream, status, responseType);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    logger.warn("Can't close stream", e);
                }
            }
        } else {
            // An empty Optional means no body stream is available; it is reported as a checked
            // ClientException rather than a null result.
            throw ClientException.create("No response retrieved in requests, parsing process can't take place");
        }
    }
}
