/*
 * Executes Apache HttpClient requests and wraps the outcome in the library-independent Response;
 * it also supplies the static helpers that ApacheClient uses to build URIs and copy headers.
 * Before a request, buildHeaders merges the caller's headers with extra headers from an
 * AdditionalHeadersProvider. After a request, executeAndReturn reports the URI, status and request
 * properties back to that same provider. Response bodies are handed out as streams tied to the
 * live Apache response, which stays open until that stream is consumed or closed. If building the
 * Response fails, the response is closed here instead.
 */
package com.ixsadex.connector.components.httpclient.apache;

import com.ixsadex.connector.components.httpclient.apache.stream.EmptyResponseInputStream;
import com.ixsadex.connector.components.httpclient.apache.stream.ResponseInputStream;
import com.ixsadex.connector.components.httpclient.common.HttpHeaders;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RequestInterruptedException;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.components.httpclient.request.RequestProperties;
import com.ixsadex.connector.components.httpclient.response.Response;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the responsibilities of the Httpclient, does the requests configured with the httpclient
 */
public class InnerApacheClient {

    private static final Logger logger = LoggerFactory.getLogger(InnerApacheClient.class);

    private final CloseableHttpClient httpClient;

    private final AdditionalHeadersProvider additionalHeadersProvider;

    public InnerApacheClient(CloseableHttpClient httpClient, AdditionalHeadersProvider additionalHeadersProvider) {
        this.httpClient = httpClient;
        this.additionalHeadersProvider = additionalHeadersProvider;
    }

    /**
     * Library failures are mapped to three kinds. Socket errors, cancellation and aborted requests
     * become RequestInterruptedException. An unknown host or any unchecked exception becomes
     * ClientRuntimeException. Any other IOException becomes a checked ClientException with the
     * original message. UnknownHostException is itself an IOException, so it must be caught before
     * the general branch to be treated as unchecked.
     */
    private CloseableHttpResponse execute(HttpUriRequest request) throws ClientException {
        try {
            URI uri = request.getURI();
            logger.debug("Executing request={}, method={}", uri, request.getMethod());

            return httpClient.execute(request);
        } catch (SocketException | CancellationException | RequestAbortedException e) {
            throw RequestInterruptedException.create(e);
        } catch (UnknownHostException | RuntimeException e) {
            throw new ClientRuntimeException(e);
        } catch (IOException e) {
            throw ClientException.create(e.getMessage(), e);
        }
    }

    private void reportRequestResult(URI uri, CloseableHttpResponse response, RequestProperties properties) {
        // The anonymous ResponseInfo reads the status from the response each time httpStatus() is
        // called, and it passes the properties' map through as it is.
        additionalHeadersProvider.handleResponse(new AdditionalHeadersProvider.ResponseInfo() {
            @Override
            public URI uri() {
                return uri;
            }

            @Override
            public int httpStatus() {
                return response.getStatusLine().getStatusCode();
            }

            @Override
            public Map<String, Object> requestProperties() {
                return properties.values();
            }
        });
    }

    /**
     * Given a request, it gets executed and the response is handled to return everything modeled just as the response model.
     */
    Response executeAndReturn(HttpUriRequest request, RequestProperties properties) throws ClientException {
        CloseableHttpResponse response = null;
        try {
            response = execute(request);
            // Reporting happens right after execution and before the body is touched, so the
            // provider sees every response that came back, whatever its status.
            reportRequestResult(request.getURI(), response, properties);

            Response.Builder builder = Response.builder()
                    .withStatus(response.getStatusLine().getStatusCode())
                    .withHeaders(toHttpHeaders(response));
            // A response without an entity is still wrapped in a stream that holds the response,
            // so callers always get a stream tied to the response that they can close.
            if (Objects.nonNull(response.getEntity())) {
                // Wraps the content with additional logic, this is needed in order to make sure the response can be closed
                // after the content is read or consumed
                builder.withInputStream(new ResponseInputStream(response.getEntity().getContent(), response));
            } else {
                builder.withInputStream(new EmptyResponseInputStream(response));
            }
            return builder.build();
        } catch (IOException e) {
            // If reading the entity content fails, no stream owns the response yet, so it is
            // closed here. The null check in closeResponse covers a failure inside execute, where
            // no response was assigned.
            closeResponse(response);
            throw ClientException.create(e.getMessage(), e);
        } catch (RuntimeException e) {
            closeResponse(response);
            throw e;
        }
    }

    /**
     * Close failures are logged at debug level and swallowed, so they do not replace the exception
     * the caller is about to rethrow.
     */
    private static void closeResponse(CloseableHttpResponse response) {
        if (response == null) {
            return;
        }
        try {
            response.close();
        } catch (IOException e) {
            logger.debug("Failed to close response", e);
        }
    }

    /**
     * Provider exceptions that are already of the connector's interrupted or runtime types pass
     * through unchanged, and other unchecked ones are wrapped in ClientRuntimeException. Extra
     * headers are added after the request's own headers, and each provider value is turned into a
     * string with toString.
     */
    HttpHeaders buildHeaders(URI uri, HttpHeaders requestHeaders, RequestProperties properties) throws ClientException {
        AdditionalHeadersProvider.RequestInfo requestInfo = new AdditionalHeadersProvider.RequestInfo() {
            @Override
            public Map<String, Object> properties() {
                return properties.values();
            }
        };
        Map<String, Object> extraHeaders;
        try {
            extraHeaders = additionalHeadersProvider.getHeaders(uri, requestInfo);
        } catch (RequestInterruptedException | ClientRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ClientRuntimeException(e);
        }
        HttpHeaders.Builder builder = HttpHeaders.builder();
        builder.headers(requestHeaders.values());
        extraHeaders.forEach((name, value) -> builder.header(name, value.toString()));
        return builder.build();
    }

    /**
     * An IOException on close is rethrown unchecked, because close() declares no checked
     * exceptions.
     */
    void close() {
        try {
            httpClient.close();
        } catch (IOException e) {
            throw new ClientRuntimeException(e);
        }
    }

    /**
     * A null or empty parameter map leaves the base URI as it is. Otherwise each entry is appended
     * after any query the base URI already has; for example, a base query a=1 with parameters
     * {b=2} builds the query a=1&b=2.
     */
    static URI buildURI(URI baseURI, Map<String, String> parameters) throws ClientException {
        try {
            URIBuilder builder = new URIBuilder(baseURI);
            if (parameters != null && !parameters.isEmpty()) {
                parameters.forEach(builder::addParameter);
            }
            return builder.build();
        } catch (URISyntaxException e) {
            ClientException exception = ClientException.create(e.getMessage(), e);
            throw exception;
        }
    }

    /**
     * Each value of a multi-valued header becomes its own header line on the request, because
     * addHeader appends rather than replaces.
     */
    static void addRequestHeaders(HttpHeaders requestHeaders, HttpUriRequest request) {
        requestHeaders.values().forEach((name, values) -> {
            values.forEach(value -> request.addHeader(name, value));
        });
    }

    /**
     * Response headers are copied one at a time, so a header name the server repeats reaches the
     * builder as separate entries.
     */
    static HttpHeaders toHttpHeaders(CloseableHttpResponse response) {
        HttpHeaders.Builder builder = HttpHeaders.builder();
        Stream.of(response.getAllHeaders())
                .forEach(header -> {
                    builder.header(header.getName(), header.getValue());
                });
        return builder.build();
    }

}
