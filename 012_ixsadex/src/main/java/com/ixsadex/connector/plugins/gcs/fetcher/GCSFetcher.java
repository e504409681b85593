/*
 * Stateless content fetcher. Start and stop do no work and return a new result from their context.
 * Each fetch passes the context and its input to the processor runner and returns whatever result
 * the routed processor builds.
 */
package com.ixsadex.connector.plugins.gcs.fetcher;

import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

import javax.inject.Inject;

/**
 * Hands every fetch input to the processor runner, which routes it to the processor for its type.
 */
public class GCSFetcher implements ContentFetcher {

  private final ProcessorRunner processorRunner;

  @Inject
  public GCSFetcher(ProcessorRunner processorRunner) {
    this.processorRunner = processorRunner;
  }

  @Override
  public StartResult start(StartContext context) {
    return context.newResult();
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    // Nothing is kept between calls, so each fetch depends only on its own input.
    return processorRunner.process(ctx, ctx.getFetchInput());
  }

  @Override
  public StopResult stop(StopContext context) {
    return context.newResult();
  }
}
