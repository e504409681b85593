/*
 * Holds the two singleton clients and closes both in one close call, re-authenticator first.
 * Because the instances are shared across the injector, close should run only once no fetch still
 * needs either client.
 */
package com.ixsadex.connector.plugins.rest.inject;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.plugins.rest.inject.annotations.NoRetryClient;
import com.ixsadex.connector.plugins.rest.inject.annotations.ReAuthenticatorClient;

import java.io.Closeable;

import javax.inject.Inject;

public class HttpClientCloseableManager implements Closeable {

    private final Client client;
    private final Client noRetryClient;

    @Inject
    public HttpClientCloseableManager(@ReAuthenticatorClient final Client reAuthenticatorClient,
                                      @NoRetryClient final Client noRetryClient) {
        this.client = reAuthenticatorClient;
        this.noRetryClient = noRetryClient;
    }

    @Override
    public void close() {
        this.client.close();
        this.noRetryClient.close();
    }
}
