/*
 * Guice wiring for the Solr fetcher: the Solr client, connection verifier, paging emitter and
 * resilience types are all bound as singletons, so each injector shares one instance of each.
 */
package com.ixsadex.connector.plugins.solr.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.solr.client.ConnectionVerifier;
import com.ixsadex.connector.plugins.solr.client.SolrClientProvider;
import com.ixsadex.connector.plugins.solr.fetcher.processors.PagingEmitter;
import com.ixsadex.connector.plugins.solr.resilience.ResilientSolrClient;
import com.ixsadex.connector.plugins.solr.resilience.SolrResilienceFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrClient;

@Slf4j
public class FetcherModule extends AbstractModule {
    protected void configure() {
        log.debug("Configuring fetcher module");
        // The client is built by SolrClientProvider, and singleton scope means the provider runs
        // once per injector rather than on every injection.
        bind(SolrClient.class).toProvider(SolrClientProvider.class).in(Singleton.class);
        bind(ConnectionVerifier.class).in(Singleton.class);
        bind(PagingEmitter.class).in(Singleton.class);
        
        bind(SolrResilienceFactory.class).in(Singleton.class);
        bind(ResilientSolrClient.class).in(Singleton.class);
    }
}
