/*
 * Adapts the fetch framework's content-fetcher calls to AEMProcessor. start opens the AEMClient
 * and stop closes it; AEMFetcher itself sends no requests through the client. Each fetch wraps its
 * context in a new Emitter and hands the input to the processor. All output, errors included, goes
 * out through that Emitter, so the returned result is always a plain new result.
 */
package com.ixsadex.connector.plugins.aem.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.client.AEMClient;
import com.ixsadex.connector.plugins.aem.exceptions.FetchThreadStopException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AEMFetcher implements ContentFetcher {

    private final Logger logger = LoggerFactory.getLogger(AEMFetcher.class);
    public static final String NAME = "content";

    private final AEMProcessor aemProcessor;
    private final AEMClient aemClient;

    @Inject
    public AEMFetcher(AEMProcessor aemProcessor, AEMClient aemClient) {
        this.aemProcessor = aemProcessor;
        this.aemClient = aemClient;
    }

    @Override
    public StartResult start(StartContext context) {
        logger.debug("Starting fetcher context={}", context);
        // The client of this singleton was closed when the fetcher last stopped.
        aemClient.open();
        return context.newResult();
    }

    @Override
    public StopResult stop(StopContext context) {
        // Releases the client when the fetcher stops; start opens a new one.
        aemClient.close();
        logger.info("Stopping fetcher context={}", context);
        return context.newResult();
    }

    @Override
    public FetchResult fetch(FetchContext context) {

        final FetchInput input = context.getFetchInput();
        logger.info("Fetching input={}", input.getId());
        // A new Emitter per call ties every message from this fetch to this fetch's context.
        final Emitter emitter = new Emitter(context);

        try {
            aemProcessor.process(input, emitter);
            return context.newResult();
        } catch (FetchThreadStopException e) {
            logger.error("Fetch thread interrupted.");
            emitter.emitError(input.getId(), ("Fetch thread interrupted: " + e.getMessage()));
            return context.newResult();
        }
    }
}
