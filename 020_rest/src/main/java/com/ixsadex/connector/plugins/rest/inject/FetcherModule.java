/*
 * Guice module that wires the REST fetcher's shared services. The two Client bindings share one
 * type and differ only by qualifier, so an injection point has to carry ReAuthenticatorClient or
 * NoRetryClient to get a client. With singleton scope each provider's get runs once per injector.
 * HttpClientCloseableManager therefore receives the same two client instances that every other
 * consumer uses, and closing it closes the clients for all of them.
 */
package com.ixsadex.connector.plugins.rest.inject;

import com.google.inject.AbstractModule;
import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.AccessTokenParser;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonPaginationParser;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonResponseParseHandler;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.ServiceEndpointsWrapper;
import com.ixsadex.connector.plugins.rest.inject.annotations.NoRetryClient;
import com.ixsadex.connector.plugins.rest.inject.annotations.ReAuthenticatorClient;
import com.ixsadex.connector.plugins.rest.inject.providers.ApacheClientProvider;
import com.ixsadex.connector.plugins.rest.inject.providers.ApacheNoRetryClientProvider;
import com.ixsadex.connector.plugins.rest.inject.providers.headers.HeadersProviderFactory;

import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

/**
 * Guice fetcher binding module.
 *
 * Binds a re-authenticator {@link Client} and a no retry {@link Client}, the headers provider,
 * the client closing manager, the service endpoints wrapper and the parsers, all as singletons.
 */
@Slf4j
public class FetcherModule extends AbstractModule {

    @Override
    protected void configure() {
        log.debug("Configuring fetcher module");

        // The qualifier is what lets two Client bindings coexist; an unqualified second binding of
        // Client would be a duplicate binding that Guice rejects.
        bind(Client.class)
                .annotatedWith(ReAuthenticatorClient.class)
                .toProvider(ApacheClientProvider.class)
                .in(Singleton.class);

        bind(Client.class)
                .annotatedWith(NoRetryClient.class)
                .toProvider(ApacheNoRetryClientProvider.class)
                .in(Singleton.class);

        // The headers provider comes from HeadersProviderFactory and is also what
        // ApacheClientProvider attaches to the re-authenticator client.
        bind(AdditionalHeadersProvider.class).toProvider(HeadersProviderFactory.class).in(Singleton.class);

        bind(HttpClientCloseableManager.class).in(Singleton.class);

        // One ServiceEndpointsWrapper, and therefore one endpoint map, is shared by every class
        // that injects it.
        bind(ServiceEndpointsWrapper.class).in(Singleton.class);

        bind(JsonPaginationParser.class).in(Singleton.class);

        bind(JsonResponseParseHandler.class).in(Singleton.class);

        bind(AccessTokenParser.class).in(Singleton.class);
    }
}
