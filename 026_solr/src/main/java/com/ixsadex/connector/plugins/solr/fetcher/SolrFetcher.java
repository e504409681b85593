/*
 * Implements the content-fetcher lifecycle for Solr. Start only logs and returns a fresh result.
 * Every fetch passes its context and input to the injected processor runner, which picks the
 * processing for that input and returns the result. Stop closes the resilient Solr client. The
 * fetcher never queries that client itself; it holds it only so it can close it once the run ends.
 */
package com.ixsadex.connector.plugins.solr.fetcher;

import com.ixsadex.connector.plugins.solr.resilience.ResilientSolrClient;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Content fetcher for Solr.
 * 
 * <p>Fetch inputs are delegated to the {@link ProcessorRunner}; the Solr client
 * is closed when the fetcher stops.
 */
@Slf4j
public class SolrFetcher implements ContentFetcher {
  public static final String NAME = "content";
  
  private final ProcessorRunner processorRunner;
  /**
   * Used only in stop, so it stays open across all fetch calls of a run.
   */
  private final ResilientSolrClient solrClient;

  @Inject
  public SolrFetcher(ResilientSolrClient solrClient, ProcessorRunner processorRunner) {
    this.solrClient = solrClient;
    this.processorRunner = processorRunner;
  }

  @Override
  public StartResult start(StartContext context) {
    log.debug("Starting fetcher context={}", context);
    return context.newResult();
  }

  @Override
  public FetchResult fetch(FetchContext ctx) {
    FetchInput input = ctx.getFetchInput();
    log.trace("Fetching input={}", input);
    
    // Use the functional processor runner to handle all input types
    return processorRunner.process(ctx, input);
  }

  @Override
  public StopResult stop(StopContext context) {
    log.info("Stopping fetcher context={}", context);
    // Runs once per stop rather than per fetch, so queries made during fetching can reuse the same
    // open client.
    solrClient.close();
    return context.newResult();
  }
}
