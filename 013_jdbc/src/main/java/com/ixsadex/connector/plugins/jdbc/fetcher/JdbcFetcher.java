/*
 * Content fetcher that Fusion drives through start, fetch and stop. Start and fetch keep no state
 * of their own. Each fetch passes the context and its input to the injected processor runner, and
 * the runner's result goes straight back to Fusion. Stop closes the injected JDBC client and the
 * nested-query resolver, so a fetch that runs after stop cannot expect either one to work.
 */
package com.ixsadex.connector.plugins.jdbc.fetcher;

import com.ixsadex.connector.plugins.jdbc.client.Client;
import com.ixsadex.connector.plugins.jdbc.client.nestedquery.NestedQueryResolver;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JdbcFetcher class used by Fusion to call the fetch operation
 */
public class JdbcFetcher implements ContentFetcher {

    private static final Logger logger = LoggerFactory.getLogger(JdbcFetcher.class);
    public static final String NAME = "content";

    private final ProcessorRunner processorRunner;
    private final Client client;
    private final NestedQueryResolver nestedQueryResolver;

    @Inject
    public JdbcFetcher(
            final ProcessorRunner processorRunner,
            final Client client,
            final NestedQueryResolver nestedQueryResolver
    ) {
        this.processorRunner = processorRunner;
        this.client = client;
        this.nestedQueryResolver = nestedQueryResolver;
    }

    @Override
    public StartResult start(StartContext context) {
        logger.debug("Starting fetcher context={}", context);
        // Start needs no setup and returns the context's new result unchanged.
        return context.newResult();
    }

    @Override
    public FetchResult fetch(FetchContext ctx) {
        final FetchInput input = ctx.getFetchInput();
        logger.trace("Fetching input={}", input);
        // The fetch input is not inspected or altered here; all per-input work happens in the
        // processor runner.
        return processorRunner.process(ctx, input);
    }

    @Override
    public StopResult stop(ContentFetcher.StopContext context) {
        logger.info("Stopping fetcher context={}", context);
        // The client is closed before the nested-query resolver, and both are closed before the
        // stop result is returned.
        client.close();
        nestedQueryResolver.close();
        return context.newResult();
    }

}
