/*
 * Content fetcher lifecycle for the share connector. Start only logs and hands back a fresh
 * result. Each fetch passes its context and the input from that context to the injected processor
 * runner, so all per-input work happens there. Stop closes the shared clients manager before
 * returning its result.
 */
package com.ixsadex.connector.plugins.smb.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.smb.inject.ClientsManager;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsShareFetcher implements ContentFetcher {
    private static final Logger logger = LoggerFactory.getLogger(WindowsShareFetcher.class);

    public static final String NAME = "content";

    private final ProcessorRunner processorRunner;

    private final ClientsManager clientsManager;

    @Inject
    public WindowsShareFetcher(ProcessorRunner processorRunner, ClientsManager clientsManager) {
        this.processorRunner = processorRunner;
        this.clientsManager = clientsManager;
    }

    @Override
    public StartResult start(StartContext context) {
        logger.debug("Starting fetcher context={}", context);

        return context.newResult();
    }

    @Override
    public FetchResult fetch(FetchContext ctx) {
        FetchInput input = ctx.getFetchInput();

        logger.trace("Fetching input={}", input);

        // The runner produces the whole fetch result; this class adds nothing to it beyond a trace
        // log.
        return processorRunner.process(ctx, input);
    }

    @Override
    public StopResult stop(StopContext context) {
        logger.info("Stopping fetcher context={}", context);

        // Clients are released only here, at stop, so they stay open across every fetch call
        // between start and stop.
        clientsManager.close();

        return context.newResult();
    }

}
