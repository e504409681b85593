/*
 * Builds the client bound under NoRetryClient. It uses the same ClientBuilderFactory settings and
 * 100-connection limit as ApacheClientProvider but sets no additional headers provider.
 */
package com.ixsadex.connector.plugins.rest.inject.providers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.apache.builder.ApacheClientBuilder;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.AuthConfigWrapper;

public class ApacheNoRetryClientProvider implements Provider<Client> {

    private final RestConfig config;
    private final AuthConfigWrapper authWrapper;

    @Inject
    public ApacheNoRetryClientProvider(final RestConfig config, final AuthConfigWrapper authWrapper) {
        this.config = config;
        this.authWrapper = authWrapper;
    }

    @Override
    public Client get() {
        // Same pool, timeout and auth settings as the re-authenticator client, so the two clients
        // differ only by the headers provider.
        final ApacheClientBuilder.ApacheClientBuilderBuilder builder = ClientBuilderFactory.create(this.config.properties(), this.authWrapper, 100);
        return builder.build();
    }

}
