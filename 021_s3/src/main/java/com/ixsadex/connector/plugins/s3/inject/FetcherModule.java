package com.ixsadex.connector.plugins.s3.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.s3.client.Client;
import com.ixsadex.connector.plugins.s3.client.delegate.ObjectDelegate;
import com.ixsadex.connector.plugins.s3.client.delegate.PaginationDelegate;
import com.ixsadex.connector.plugins.s3.inject.factory.ClientProvider;

/**
 * Bind required Guice modules to respective classes.
 */
public class FetcherModule extends AbstractModule {
    @Override
    protected void configure() {
        //bind Client class to ClientProvider and ensures that within a particular injector the ClientProvider will return the same instance every time it is requested from the injector
        bind(Client.class).toProvider(ClientProvider.class).in( Singleton.class );
        // Singleton scope means every consumer in one injector shares a single ObjectDelegate and
        // a single PaginationDelegate.
        bind(ObjectDelegate.class).in( Singleton.class);
        bind(PaginationDelegate.class).in( Singleton.class);
    }
}
