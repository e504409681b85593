/*
 * Fetches an OAuth access token. getAccessToken uses oAuthValuesLocation to decide whether the
 * plain and secure variables become query params, headers, a JSON body or a form body. It then
 * builds RequestValues, sends the request through ClientWrapper as a POST or a GET, and passes the
 * response stream and accessTokenPath to AccessTokenParser. Client and parser failures become
 * RestAccessTokenException.
 */
package com.ixsadex.connector.plugins.rest.inject.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.provider.ClientWrapper;
import com.ixsadex.connector.plugins.rest.client.request.GetRequestInfo;
import com.ixsadex.connector.plugins.rest.client.request.PostRequestInfo;
import com.ixsadex.connector.plugins.rest.config.auth.OAuthProperties;
import com.ixsadex.connector.plugins.rest.config.auth.PlainVariables;
import com.ixsadex.connector.plugins.rest.config.auth.SecureVariables;
import com.ixsadex.connector.plugins.rest.config.types.HttpMethodTypes;
import com.ixsadex.connector.plugins.rest.exception.RestAccessTokenException;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.AccessTokenParser;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests an OAuth access token, sending the configured plain and secure variables
 * as request params, headers, a JSON body or a url encoded body.
 */
@Slf4j
public class OAuthValueProvider {

    private final ClientWrapper clientWrapper;
    private final AccessTokenParser accessTokenParser;

    public OAuthValueProvider(final ClientWrapper clientWrapper, final AccessTokenParser accessTokenParser) {
        this.clientWrapper = clientWrapper;
        this.accessTokenParser = accessTokenParser;
    }

    /**
     * Synchronized on the instance, so concurrent callers sharing one provider send their token
     * requests one at a time.
     */
    public synchronized String getAccessToken(final OAuthProperties oAuthProperties) {
        Map<String, List<String>> queries = null;
        Map<String, String> headers = null;
        String body = null;
        // JSON is the default media type; only URL ENCODED changes it, and the media type is used
        // only when the request is a POST.
        String mediaType = "application/json";
        // Locations must match these exact strings, spaces and case included, so "REQUEST_PARAM"
        // reaches the default branch and throws. A null location makes the String switch throw
        // NullPointerException.
        switch (oAuthProperties.oAuthValuesLocation()) {
            // Each branch fills only one of queries, headers or body (URL ENCODED fills headers
            // and body); the rest stay null and are defaulted below.
            case "REQUEST PARAM" : {
                log.debug("Configuring oAuth request with REQUEST_PARAM");
                queries = this.buildQueryParams(oAuthProperties);
            } break;
            case "HEADER" : {
                log.debug("Configuring oAuth request with HEADER");
                headers = this.buildHeaders(oAuthProperties);
            } break;
            case "BODY JSON" : {
                log.debug("Configuring oAuth request with BODY_JSON");
                body = this.buildJsonBody(oAuthProperties);
            } break;
            // Sends the form content type both as an explicit header and as the media type of the
            // POST request info.
            case "URL ENCODED" : {
                log.debug("Configuring oAuth request with URL_ENCODED");
                headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                mediaType = "application/x-www-form-urlencoded";
                body = this.buildUrlEncodedBody(oAuthProperties);
            } break;
            default: throw new RestAccessTokenException("Method of getting access token not implemented yet");
        }

        // Nulls become an empty map or an empty string, so RequestValues never receives null. An
        // httpMethod that is not an HttpMethodTypes name makes valueOf throw
        // IllegalArgumentException here, before any request is sent.
        final RequestValues requestValues = RequestValues.builder()
                .methodType(HttpMethodTypes.valueOf(oAuthProperties.httpMethod()))
                .serviceUrl(oAuthProperties.oAuthServiceUrl())
                .endpoint(oAuthProperties.oAuthEndpoint())
                .queries(queries != null ? queries : Collections.emptyMap())
                .additionalHeaders(headers != null ? headers : Collections.emptyMap())
                .body(body != null ? body : "")
                .build();

        try {
            final Response response;
            // Only POST carries the media type; every other configured method is sent through
            // sendGetRequest.
            if (HttpMethodTypes.valueOf(oAuthProperties.httpMethod()) == HttpMethodTypes.POST) {
                final PostRequestInfo postRequestInfo = PostRequestInfo.builder(requestValues, mediaType)
                        .build();
                response = this.clientWrapper.sendPostRequest(postRequestInfo);
            } else {
                final GetRequestInfo getRequestInfo = GetRequestInfo.builder(requestValues).build();
                response = this.clientWrapper.sendGetRequest(getRequestInfo);
            }

            // The parser reads the token at accessTokenPath from the response stream, and that
            // value is what getAccessToken returns.
            return this.accessTokenParser.parseResponse(response.getInputStream().get(), oAuthProperties.accessTokenPath());
        } catch(ClientException exception) {
            log.error("Error fetching access token");
            throw new RestAccessTokenException("Access token request failed");
        } catch (final RestParserException exception) {
            log.error("Error fetching access token");
            throw new RestAccessTokenException("Access token parsing failed");
        }
    }

    /**
     * Plain variables are added before secure ones, and a repeated key name gains another value
     * instead of replacing the first. Plain scope=x, plain scope=y and secure client_secret=s give
     * {scope:[x, y], client_secret:[s]}.
     */
    private Map<String, List<String>> buildQueryParams(final OAuthProperties oAuthProperties) {
        final Map<String, List<String>> pulledQueries = new HashMap<>();

        oAuthProperties.plainVariables().forEach(query -> {
            if (pulledQueries.containsKey(query.keyName())) {
                pulledQueries.get(query.keyName()).add(query.keyValue());
            } else {
                // singletonList is immutable, so it is copied into an ArrayList that later values
                // for the same key can be added to.
                pulledQueries.put(query.keyName(), new ArrayList<>(Collections.singletonList(query.keyValue())));
            }
        });

        oAuthProperties.secureVariables().forEach(query -> {
            if (pulledQueries.containsKey(query.keyName())) {
                pulledQueries.get(query.keyName()).add(query.secretValue());
            } else {
                pulledQueries.put(query.keyName(), new ArrayList<>(Collections.singletonList(query.secretValue())));
            }
        });

        return pulledQueries;
    }

    /**
     * Headers hold one value per name: a later variable with the same name overwrites an earlier
     * one, and secure variables, put last, win over plain ones.
     */
    private Map<String, String> buildHeaders(final OAuthProperties oAuthProperties) {
        final Map<String, String> headers = new HashMap<>();
        for (final PlainVariables plainVariable : oAuthProperties.plainVariables()) {
            headers.put(plainVariable.keyName(), plainVariable.keyValue());
        }

        for (final SecureVariables secureVariable : oAuthProperties.secureVariables()) {
            headers.put(secureVariable.keyName(), secureVariable.secretValue());
        }
        return headers;
    }

    /**
     * Produces a flat JSON object of string fields; as with headers, duplicate names keep the last
     * value and secure values win. HashMap leaves the field order unspecified.
     */
    private String buildJsonBody(final OAuthProperties oAuthProperties) {
        final Map<String, String> jsonMap = new HashMap<>();
        for (final PlainVariables plainVariable : oAuthProperties.plainVariables()) {
            jsonMap.put(plainVariable.keyName(), plainVariable.keyValue());
        }

        for (final SecureVariables secureVariable : oAuthProperties.secureVariables()) {
            jsonMap.put(secureVariable.keyName(), secureVariable.secretValue());
        }

        // A new ObjectMapper is created on each call.
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(jsonMap);
        } catch(final JsonProcessingException exception) {
            log.error("Error converting variables to json body");
            throw new RestAccessTokenException("Error converting variables to json body");
        }
    }

    /**
     * Unlike the maps above, the pair list keeps duplicate names and their order, plain variables
     * first.
     */
    private String buildUrlEncodedBody(final OAuthProperties oAuthProperties) {
        final List<NameValuePair> pairs = new ArrayList<>();
        for (final PlainVariables plainVariable : oAuthProperties.plainVariables()) {
            pairs.add(new BasicNameValuePair(plainVariable.keyName(), plainVariable.keyValue()));
        }

        for (final SecureVariables secureVariable : oAuthProperties.secureVariables()) {
            pairs.add(new BasicNameValuePair(secureVariable.keyName(), secureVariable.secretValue()));
        }

        try {
            // URIBuilder is used only to encode the pairs; with no scheme or host its raw query is
            // the form body, for example pairs (a, 1) and (b, 2) give "a=1&b=2".
            return new URIBuilder().addParameters(pairs).build().getRawQuery();
        } catch (URISyntaxException e) {
            throw new RestAccessTokenException("Error converting variables to url encoded body");
        }
    }
}
