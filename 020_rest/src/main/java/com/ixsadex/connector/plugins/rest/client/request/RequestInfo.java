/*
 * Shared contract for request descriptions that assembles the final URI and headers from the
 * implementor's fields. uri() joins the endpoint to the service URL's path and adds each query
 * value as its own parameter. httpHeaders() adds one header per map entry. Both iterate the maps,
 * so implementors must supply non-null ones.
 */
package com.ixsadex.connector.plugins.rest.client.request;

import com.google.common.base.Strings;
import com.ixsadex.connector.components.httpclient.common.HttpHeaders;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public interface RequestInfo {
    String serviceUrl();

    String endpoint();

    Map<String, String> additionalHeaders();

    Map<String, List<String>> queries();

    default URI uri() throws ClientException {
        try {
            // The endpoint is appended to any path the service URL has.
            URIBuilder builder = new URIBuilder(serviceUrl());
            // For example, a service URL with path /api, endpoint /items and queries {q=[a,b]}
            // give path /api/items and query q=a&q=b. No slash is inserted between path and
            // endpoint, and setParameters replaces any query already on the service URL.
            return builder
                    .setPath(Strings.nullToEmpty(builder.getPath()) + endpoint())
                    .setParameters(queryParams())
                    .build();
        } catch (URISyntaxException e) {
            // A syntax error in the service URL becomes a checked ClientException carrying the
            // parser's message.
            throw ClientException.create(e.getMessage(), e);
        }
    }

    private List<NameValuePair> queryParams() {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // Each value under a key becomes a separate pair, so a key with three values yields three
        // parameters of that name.
        queries().forEach((key, valueList) -> valueList.forEach(value -> nameValuePairs.add(new BasicNameValuePair(key, value))));
        return nameValuePairs;
    }

    default HttpHeaders httpHeaders() {
        HttpHeaders.Builder headersBuilder = HttpHeaders.builder();
        // Each map entry adds one header, so every header name carries a single value.
        additionalHeaders().forEach(headersBuilder::header);
        return headersBuilder.build();
    }
}
