/*
 * Each fetch passes its context and that context's fetch input to the processor runner and returns
 * the runner's result unchanged. Start and stop only log and return a new result from their
 * context, and stop also closes the client. The client is used nowhere else here, so nothing
 * should fetch after stop.
 */
package com.ixsadex.connector.plugins.box.fetcher;

import com.ixsadex.connector.plugins.box.client.Client;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands every fetch input to the processor runner, which picks the processor by the input's type.
 */
public class BoxContentFetcher implements ContentFetcher {
  private static final Logger logger = LoggerFactory.getLogger(BoxContentFetcher.class);

  private final ProcessorRunner processorRunner;
  /**
   * Kept only so that stop can close it.
   */
  private final Client client;

  @Inject
  public BoxContentFetcher(final ProcessorRunner processorRunner, final Client client) {
    this.processorRunner = processorRunner;
    this.client = client;
  }

  @Override
  public StartResult start(final StartContext context) {
    logger.info("Starting Box fetcher");
    return context.newResult();
  }

  @Override
  public FetchResult fetch(final FetchContext ctx) {
    // The context goes in with its own input, so the chosen processor emits into this same fetch's
    // result.
    return processorRunner.process(ctx, ctx.getFetchInput());
  }

  @Override
  public StopResult stop(final StopContext context) {
    logger.info("Stopping Box fetcher");
    // Drops the pooled connections.
    client.close();
    return context.newResult();
  }
}
