/*
 * Content fetcher for the S3 connector. start only returns a fresh result, each fetch hands its
 * input to the injected ProcessorRunner, and stop closes the injected client. Because the client
 * is closed in stop, stop has to come after the last fetch that needs it.
 */
package com.ixsadex.connector.plugins.s3.fetcher;

import com.ixsadex.connector.plugins.s3.client.Client;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Fetcher implements ContentFetcher {

  private static final Logger logger = LoggerFactory.getLogger(S3Fetcher.class);
  public static final String NAME = "content";

  private final ProcessorRunner processorRunner;
  private final Client client;

  @Inject
  public S3Fetcher(ProcessorRunner processorRunner, Client client) {
    this.processorRunner = processorRunner;
    this.client = client;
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

    // The runner gets both the context and the input, and its result is returned unchanged as this
    // fetch's result.
    return processorRunner.process(ctx, input);
  }

  @Override
  public StopResult stop(StopContext context) {
    logger.info("Stopping fetcher context={}", context);
    // Closing here releases the injected client, and nothing in this class opens it again.
    client.close();
    return context.newResult();
  }
}
