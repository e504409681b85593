/*
 * Builds the client bound under ReAuthenticatorClient. It takes pool, timeout and basic auth
 * settings from ClientBuilderFactory with a 100-connection limit, and adds the injected additional
 * headers provider. The binding is a singleton, so get normally runs once per injector.
 */
package com.ixsadex.connector.plugins.rest.inject.providers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.apache.builder.ApacheClientBuilder;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.AuthConfigWrapper;

public class ApacheClientProvider implements Provider<Client> {

    private final RestConfig config;
    private final AdditionalHeadersProvider headersProvider;
    private final AuthConfigWrapper authWrapper;

    @Inject
    public ApacheClientProvider(final RestConfig config, final AuthConfigWrapper authWrapper,
                                final AdditionalHeadersProvider headersProvider) {
        this.config = config;
        this.headersProvider = headersProvider;
        this.authWrapper = authWrapper;
    }

    @Override
    public Client get() {
        // 100 becomes both the total pool size and the per-route limit.
        final ApacheClientBuilder.ApacheClientBuilderBuilder builder = ClientBuilderFactory.create(this.config.properties(), this.authWrapper, 100);
        // Setting the headers provider is the only step that differs from
        // ApacheNoRetryClientProvider.
        return builder.additionalHeadersProvider(this.headersProvider)
                .build();
    }

}
