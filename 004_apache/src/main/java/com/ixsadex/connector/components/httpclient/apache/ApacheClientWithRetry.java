/*
 * Decorates another Client so that every GET, POST and HEAD send runs through a
 * BlockingClientRetryer. The retryer receives each send as a callable and decides how often to
 * invoke it. Closing passes straight to the wrapped client.
 */
package com.ixsadex.connector.components.httpclient.apache;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.javaclient.BlockingClientRetryer;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.HeadRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.response.Response;

/**
 * Holds a client and adds a retry capability
 */
public class ApacheClientWithRetry implements Client {

    private final Client client;
    private final BlockingClientRetryer retryer;

    public ApacheClientWithRetry(Client client, BlockingClientRetryer retryer) {
        this.client = client;
        this.retryer = retryer;
    }


    @Override
    public Response send(GetRequest request) throws ClientException {
        // The lambda captures the request, so each attempt the retryer makes sends the same
        // request object again through the wrapped client.
        return retryer.get(() -> client.send(request));
    }

    @Override
    public Response send(PostRequest request) throws ClientException {
        return retryer.get(() -> client.send(request));
    }

    @Override
    public Response send(HeadRequest request) throws ClientException {
        return retryer.get(() -> client.send(request));
    }

    @Override
    public void close() {
        client.close();
    }
}
