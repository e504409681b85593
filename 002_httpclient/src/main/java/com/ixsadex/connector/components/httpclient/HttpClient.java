/*
 * Runs HTTP calls over a JAX-RS client through a retryer, using a per-URI Request that collects
 * accept types, headers, cookies and properties before a GET, HEAD or POST. Every call goes
 * through executeRequest, which builds one invocation builder, runs the verb inside
 * retryer.checkedGet and passes the response to a check. The check either logs the status at debug
 * level or rejects any status outside 200 to 299. The caller then consumes the response through a
 * handler, a target class or an input stream, and the response is closed on the way out, except in
 * getInputStream. All requests share the outer instance's client, so close() affects every one of
 * them.
 */
package com.ixsadex.connector.components.httpclient;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RequestInterruptedException;
import com.ixsadex.connector.components.httpclient.retryer.ClientRetryer;
import com.ixsadex.fusion.connector.plugin.api.content.MetadataEnabledInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.SyncInvoker;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of jax's client with ability to add headers specific to different kinds of requests
 * (POST/GET/HEAD) and ability to close client
 */
public class HttpClient {

    private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Shared by every Request built from this instance; JAX-RS throws IllegalStateException when a
     * closed client is asked for a target, and createJaxBuilder turns that into
     * RequestInterruptedException.
     */
    private final Client client;

    /**
     * executeRequest hands it each request execution as a supplier through checkedGet.
     */
    private final ClientRetryer retryer;

    public HttpClient(Client client, ClientRetryer retryer) {
        this.client = client;
        this.retryer = retryer;
    }

    public Request request(URI uri) {
        return new Request(uri);
    }

    /**
     * Requests created earlier still hold this client, so their later calls end in
     * RequestInterruptedException from createJaxBuilder.
     */
    public void close() {
        client.close();
    }

    /**
     * Lets handlers passed to get, head and the POST methods throw the checked ClientException,
     * which java.util.function.Function cannot.
     */
    @FunctionalInterface
    public interface ClientExceptionFunction<T, R> {
        R apply(T t) throws ClientException;
    }

    /**
     * Used for the response checks run after each attempt, so a check can reject a response with a
     * checked ClientException.
     */
    @FunctionalInterface
    public interface ClientExceptionConsumer<T> {
        void accept(T t) throws ClientException;
    }

    /**
     * Non-static so each request reaches the enclosing client and retryer; the builder is rebuilt
     * from these collections on every call, so changes made between calls affect later calls on
     * the same Request.
     */
    public class Request {

        private final URI uri;

        private final List<MediaType> accepts = new ArrayList<>();

        private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();

        private final List<Cookie> cookies = new ArrayList<>();

        private final Map<String, Object> properties = new HashMap<>();

        private final ClientExceptionConsumer<Response> loggingConsumer;

        public Request(URI uri) {
            logger.trace("Request instance created for URL: [{}]", uri);
            this.uri = uri;
            // Default check for get, head and postWithoutStatusCheck: it only logs the status, so
            // a 404 or 500 reaches the handler as an ordinary response.
            loggingConsumer = resp -> logger.debug("url={} response response={}", uri, resp.getStatus());
        }

        public Request addAcceptType(MediaType mediaType) {
            accepts.add(mediaType);
            return this;
        }

        public Request addHeader(String name, Object value) {
            // putSingle replaces earlier values: addHeader("X-A", 1) then addHeader("X-A", 2)
            // sends only X-A: 2.
            headers.putSingle(name, value);
            return this;
        }

        public Request addHeaders(Map<String, Object> additionalHeaders) {
            if (additionalHeaders == null) {
                return this;
            }
            // The same replace rule applies per key, so entries here override headers added
            // earlier under the same name.
            additionalHeaders.forEach(headers::putSingle);
            return this;
        }

        public Request addCookies(List<Cookie> cookies) {
            if (cookies == null) {
                return this;
            }
            // The set removes duplicates within this list by Cookie.equals and drops its order;
            // cookies from earlier calls are not compared, so repeating a call adds them again.
            Set<Cookie> setOfCookies = new HashSet<>(cookies);
            this.cookies.addAll(setOfCookies);
            return this;
        }

        public Request addProperty(String name, Object value) {
            // A later put with the same name replaces the value handed to the invocation builder.
            properties.put(name, value);
            return this;
        }

        public <R> R get(ClientExceptionFunction<Response, R> handler) throws ClientException {
            return handleResponse(SyncInvoker::get, handler, loggingConsumer);
        }

        public <R> R head(ClientExceptionFunction<Response, R> handler) throws ClientException {
            return handleResponse(SyncInvoker::head, handler, loggingConsumer);
        }

        public <R> R postWithoutStatusCheck(Entity<?> entity, ClientExceptionFunction<Response, R> handler) throws ClientException {
            return handleResponse(builder -> builder.post(entity), handler, loggingConsumer);
        }

        /**
         * Unlike postWithoutStatusCheck, a non-2xx status throws ClientException carrying the body
         * text before the handler runs.
         */
        public <R> R postWithStatusCheck(Entity<?> entity, ClientExceptionFunction<Response, R> handler) throws ClientException {
            return handleResponse(builder -> builder.post(entity), handler, this::evaluateNot20xSuccess);
        }

        /**
         * Reads the body as clazz only after the 2xx check; the response is closed before
         * returning.
         */
        public <T> T post(Entity<?> entity, Class<T> clazz) throws ClientException {
            return executeWithClass(builder -> builder.post(entity), clazz);
        }

        public Supplier<InputStream> getInputStream() {
            // Nothing is sent until get() is called on the supplier, and each get() issues a new
            // GET built from the current headers and cookies.
            return () -> {
                Response response = null;
                InputStream responseInputStream = null;
                try {
                    // The response is not closed here; it is handed on to ResponseInputStream
                    // together with its entity.
                    response = executeRequest(SyncInvoker::get, this::evaluateNot20xSuccess);
                    responseInputStream = new ResponseInputStream(response, (InputStream) response.getEntity());
                    MediaType mediaType = response.getMediaType();
                    // A response without a Content-Type yields null metadata rather than an error.
                    return new MetadataEnabledInputStream(responseInputStream, mediaType == null ? null : mediaType.toString());
                } catch (ClientException e) {
                    // Supplier.get cannot throw checked exceptions, so a rejected status or an
                    // interrupted request surfaces as ClientRuntimeException.
                    throw new ClientRuntimeException(e);
                }
            };
        }


        public <R> R postInputStream(Entity<?> entity, ClientExceptionFunction<InputStream, R> function) throws ClientException {
            Response response = null;
            try {
                response = executeRequest(builder -> builder.post(entity), this::evaluateNot20xSuccess);
                // readInputStream closes the stream, and the finally below closes the response,
                // even if the function throws.
                return readInputStream(response, function);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

        /**
         * Runs the request with the given check and gives the response to the handler; the finally
         * block then closes the result before the response.
         */
        private <R> R handleResponse(Function<Invocation.Builder, Response> httpMethod, ClientExceptionFunction<Response, R> handler,
                                     ClientExceptionConsumer<Response> evaluate) throws ClientException {
            Response response = null;
            R r = null;
            try {
                response = executeRequest(httpMethod, evaluate);
                r = handler.apply(response);
                if (r != null) {
                    logger.trace("Response Class={}", r.getClass());
                }
                return r;
            } finally {
                // An AutoCloseable result is closed here, so the caller receives it already
                // closed; errors from that close are only logged at trace level.
                if (r instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) r).close();
                    } catch (Exception ex) {
                        logger.trace("Could not close response type {}, ignoring.", r.getClass(), ex);
                    }
                }
                if (response != null) {
                    response.close();
                }
            }
        }

        private <R> R executeWithClass(Function<Invocation.Builder, Response> method, Class<R> clazz) throws ClientException {
            // Runs outside the try, so if it throws there is no response to close.
            Response response = executeRequest(method, this::evaluateNot20xSuccess);
            R r = null;
            try {
                r = response.readEntity(clazz);
                logger.trace("Response Class={}", r == null ? null : r.getClass());
                return r;
            } finally {
                if (r instanceof AutoCloseable) {
                    try {
                        ((AutoCloseable) r).close();
                    } catch (Exception ex) {
                        logger.trace("Could not close response type {}, ignoring.", r.getClass(), ex);
                    }
                }
                response.close();
            }
        }

        private <R> R readInputStream(Response response, ClientExceptionFunction<InputStream, R> function) throws ClientException {
            InputStream inputStream = null;
            try {
                inputStream = (InputStream) response.readEntity(InputStream.class);
                // An exception from the function propagates after the stream is closed; an
                // IOException raised while closing is only logged.
                R r = function.apply(inputStream);
                logger.trace("Post Response Class={}", r == null ? null : r.getClass());
                return r;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        logger.trace("Exception while closing the stream.", e);
                    }
                }
            }

        }

        /**
         * Statuses 200 to 299 pass and those responses stay open for the caller; for example, 204
         * passes while 301 or 404 throws.
         */
        private void evaluateNot20xSuccess(Response response) throws ClientException {
            if (response.getStatus() >= 200 && response.getStatus() < 300) {
                return;
            }
            try {
                String msg = null;
                // The body is read as text only when present, so msg stays null for an empty error
                // response.
                if (response.hasEntity()) {
                    msg = response.readEntity(String.class);
                }
                throw ClientException.create(uri.toString(), response.getStatus(), msg);
            } finally {
                // The failed response is closed before ClientException leaves this method.
                response.close();
            }
        }

        private Response executeRequest(Function<Invocation.Builder, Response> httpMethod, ClientExceptionConsumer<Response> evaluate)
                throws ClientException {
            // Built once, outside the retried lambda, so every attempt reuses the same builder
            // with the same accept types, cookies, headers and properties.
            Invocation.Builder builder = createJaxBuilder();
            return retryer.checkedGet(() -> {
                Response response;
                try {
                    // execute the actual request operation
                    response = httpMethod.apply(builder);
                } catch (RuntimeException e) {
                    // An IllegalStateException, thrown directly or as the immediate cause, becomes
                    // RequestInterruptedException with the URL in its message; any other runtime
                    // exception passes through unchanged.
                    if (e instanceof IllegalStateException || e.getCause() instanceof IllegalStateException) {
                        String errorMsg = String.format("Request interrupted. URL=%s, error=%s", uri.toString(), e.getMessage());
                        throw RequestInterruptedException.create(errorMsg);
                    }
                    throw e;
                }
                // The check runs inside the supplier given to checkedGet, so its ClientException
                // is thrown from within the retried attempt.
                evaluate.accept(response);
                return response;
            });
        }

        private Invocation.Builder createJaxBuilder() {
            try{
                Invocation.Builder builder = client.target(uri).request();
                accepts.forEach(builder::accept);
                cookies.forEach(builder::cookie);
                builder.headers(headers);
                properties.forEach(builder::property);
                return builder;
            } catch (IllegalStateException e) {
                String errorMsg = String.format("Request interrupted. URL=%s, error=%s", uri.toString(), e.getMessage());
                throw RequestInterruptedException.create(errorMsg);
            }
        }

        @Override
        public String toString() {
            // Shows only the sizes of the collections and leaves out properties, so header and
            // cookie values never reach the output.
            return "Request{" +
                    "uri='" + uri + '\'' +
                    ", accepts=" + accepts.size() +
                    ", headers=" + headers.size() +
                    ", cookies=" + cookies.size() +
                    '}';
        }
    }

}
