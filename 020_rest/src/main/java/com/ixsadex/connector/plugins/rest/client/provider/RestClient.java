/*
 * Sends a request according to its HTTP method. GET and POST turn the given RequestValues into
 * GetRequestInfo or PostRequestInfo and hand it to ClientWrapper, which does the sending, the
 * OAuth resend on 401 and the status check. Any other method is rejected.
 */
package com.ixsadex.connector.plugins.rest.client.provider;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.connector.plugins.rest.client.request.GetRequestInfo;
import com.ixsadex.connector.plugins.rest.client.request.PostRequestInfo;
import com.ixsadex.connector.plugins.rest.config.types.HttpMethodTypes;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestClient {
    private final ClientWrapper clientWrapper;

    @Inject
    public RestClient(final ClientWrapper clientWrapper) {
        this.clientWrapper = clientWrapper;
    }

    public Response request(HttpMethodTypes methodType, RequestValues requestValues) throws ClientException {
        return sendRequest(methodType, requestValues);
    }

    private Response sendRequest(HttpMethodTypes methodType, RequestValues requestValues) throws ClientException {
        // A null methodType fails here with NullPointerException, since a switch on a null enum
        // throws before any case is tried.
        switch (methodType) {
            case GET:
                GetRequestInfo getRequestInfo = GetRequestInfo.builder(requestValues).build();
                return sendGetRequest(getRequestInfo);
            case POST:
                // Every POST body is labeled application/json here, whatever requestValues.body()
                // holds.
                PostRequestInfo postRequestInfo = PostRequestInfo.builder(requestValues, "application/json").build();
                return sendPostRequest(postRequestInfo);
        }
        // Reached for any enum constant other than GET and POST.
        throw new IllegalArgumentException("Unsupported HTTP method: " + methodType);
    }

    private Response sendGetRequest(GetRequestInfo getInfo) throws ClientException {
        return clientWrapper.sendGetRequest(getInfo);
    }

    private Response sendPostRequest(PostRequestInfo getInfo) throws ClientException {
        return clientWrapper.sendPostRequest(getInfo);
    }
}
