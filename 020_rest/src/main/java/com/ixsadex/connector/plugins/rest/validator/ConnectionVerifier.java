/*
 * Probes a REST service to check the configured credentials. Basic auth is checked with one HEAD
 * request built from the first configured data request, its headers and its first-page query
 * parameters; a 401 or 403 reply, or a client error with status 401, means invalid credentials.
 * OAuth is checked by fetching an access token through the same injected client and failing when
 * the token is empty. Both checks share the client, and close() releases it.
 */
package com.ixsadex.connector.plugins.rest.validator;

import com.google.common.base.Strings;
import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.common.HttpHeaders;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.request.HeadRequest;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.provider.ClientWrapper;
import com.ixsadex.connector.plugins.rest.config.DataRequestProperties;
import com.ixsadex.connector.plugins.rest.config.EndpointProperties;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.config.auth.OAuthProperties;
import com.ixsadex.connector.plugins.rest.exception.RestAccessTokenException;
import com.ixsadex.connector.plugins.rest.exception.RestValidationException;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.AccessTokenParser;
import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.NextPageQueryParamsResolver;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.PaginationTypes;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.DataRequestWrapper;
import com.ixsadex.connector.plugins.rest.inject.annotations.ReAuthenticatorClient;
import com.ixsadex.connector.plugins.rest.inject.providers.OAuthValueProvider;

import java.io.Closeable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.utils.URIBuilder;

@Slf4j
public class ConnectionVerifier implements Closeable {

    /**
     * Shared by both verify methods and closed by close().
     */
    private final Client client;
    private final AccessTokenParser accessTokenParser;
    private final AuthConfigWrapper authConfigWrapper;

    @Inject
    public ConnectionVerifier(@ReAuthenticatorClient Client client,
                              AccessTokenParser accessTokenParser,
                              AuthConfigWrapper authConfigWrapper) {
        this.client = client;
        this.accessTokenParser = accessTokenParser;
        this.authConfigWrapper = authConfigWrapper;
    }

    public void verifyBasicAuthConnection(RestConfig config) throws RestValidationException {
        HeadRequest request = buildHeadRequest(config);
        // try-with-resources closes the response on every path, including the throw for a 401 or
        // 403 reply.
        try (Response response = client.send(request)) {
            if(response.getStatus() == 401 || response.getStatus() == 403) {
                throw new RestValidationException(getInvalidCredentialsMessage(config));
            }
            log.info("Successfully verified connection to {} when verifying connection", getFirstFullUrl(config));

        } catch (ClientException exception) {
            // Only status 401 becomes a RestValidationException; a ClientException with any other
            // status ends the method without an error.
            handleClientException(exception, config);
        } catch (Exception exception) {
            // The credential failure thrown inside the try lands in this catch too, so it is
            // rethrown here; any other exception is only logged and the method returns as if the
            // probe had passed.
            if(exception instanceof RestValidationException) {
                throw (RestValidationException) exception;
            }
            log.warn("Error verifying connection to {}. Exception: {}", getFirstFullUrl(config), exception);
        }
    }

    public void verifyOAuthConnection(OAuthProperties oAuthProperties) {
        // The wrapper and token provider are local to this call and are built around the shared
        // client.
        ClientWrapper clientWrapper = new ClientWrapper(client, authConfigWrapper);
        OAuthValueProvider oAuthValueProvider = new OAuthValueProvider(clientWrapper, accessTokenParser);
        String accessToken = oAuthValueProvider.getAccessToken(oAuthProperties);

        // A null or empty token is the only failure raised here; an exception from the token fetch
        // itself reaches the caller unchanged.
        if(Strings.isNullOrEmpty(accessToken)) {
            throw new RestAccessTokenException("Error with access token");
        }
    }

    /**
     * Only the first configured request is probed.
     */
    private HeadRequest buildHeadRequest(RestConfig config) {
        DataRequestWrapper dataRequest = new DataRequestWrapper(firstDataRequest(config));
        URI url = URI.create(config.properties().serviceURL() + dataRequest.endpoint());

        Map<String, List<String>> queries;
        // For batch-size pagination the resolver derives the page parameters from the configured
        // queries, batchSize and indexStart; other types send the configured queries unchanged.
        if(dataRequest.paginationType() == PaginationTypes.BATCH_SIZE) {
            NextPageQueryParamsResolver queryParamsResolver = new NextPageQueryParamsResolver();

            queries = queryParamsResolver.updateQueryParamsNextPageByStartIndex(dataRequest.queries(),
                    dataRequest.batchSize(), dataRequest.indexStart());
        } else {
            queries = dataRequest.queries();
        }

        HttpHeaders.Builder headers = HttpHeaders.builder();
        dataRequest.headers().forEach(headers::header);

        // The query params go into the probe's URL, as in a first page request.
        URIBuilder uriBuilder = new URIBuilder(url);
        // Each value of a multi-valued key becomes its own parameter, so key a with [1, 2] yields
        // a=1&a=2.
        queries.forEach((key, values) -> values.forEach(value -> uriBuilder.addParameter(key, value)));
        try {
            return HeadRequest.builder(uriBuilder.build())
                    .headers(headers.build())
                    .build();
        } catch (URISyntaxException e) {
            // buildHeadRequest is called before the try in verifyBasicAuthConnection, so this
            // exception reaches that method's caller.
            throw new IllegalArgumentException(e);
        }
    }

    private void handleClientException(ClientException exception, RestConfig config) throws RestValidationException {
        if(exception.status() == 401) {
            log.error(getInvalidCredentialsMessage(config), exception);
            throw new RestValidationException(getInvalidCredentialsMessage(config));
        }
    }

    private String getInvalidCredentialsMessage(RestConfig config) {
        return String.format("Invalid credentials when verified connection to %s", getFirstFullUrl(config));
    }

    /**
     * Rebuilds the probe's base URL without query parameters, only for log and error messages.
     */
    private String getFirstFullUrl(RestConfig config) {
        return config.properties().serviceURL() + firstDataRequest(config).endpoint();
    }

    /**
     * The first service endpoint's root request, else (only request configurations are set) the
     * first request configuration's.
     */
    private DataRequestProperties firstDataRequest(RestConfig config) {
        List<EndpointProperties> endpoints = config.properties().serviceEndpoints();
        // Service endpoints take priority; with a null or empty list the first request
        // configuration is used, and it must exist or get(0) throws.
        if (endpoints != null && !endpoints.isEmpty()) {
            return endpoints.get(0).rootRequest().dataRequest();
        }
        return config.properties().requestConfigurations().get(0).request().requestConfiguration();
    }

    @Override
    public void close() {
        // Close failures are logged rather than thrown, which lets close() drop the IOException
        // that Closeable declares.
        try {
            client.close();
        } catch (Exception e) {
            log.warn("Problem while closing client: {}", client.getClass().getName(), e);
        }
    }
}
