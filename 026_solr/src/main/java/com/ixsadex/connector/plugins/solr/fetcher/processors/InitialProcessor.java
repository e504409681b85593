/*
 * Turns the single initial input into the first Solr paging query. It builds a SolrQuery from the
 * query and advanced-query settings, wraps it with the collection and starting paging state, and
 * emits it as a candidate instead of fetching documents here. The state set here is what
 * PagingEmitter later advances: it adds each page's document count and either follows the cursor
 * mark or steps the offset by the batch size.
 */
package com.ixsadex.connector.plugins.solr.fetcher.processors;

import com.ixsadex.connector.plugins.solr.config.SolrConfig;
import com.ixsadex.connector.plugins.solr.inputs.SolrQueryInput;
import com.ixsadex.connector.plugins.solr.util.SolrQueryBuilder;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Processor that handles initial processing of Solr queries.
 * 
 * <p>This processor is responsible for:
 * <ul>
 *   <li>Building initial SolrQuery from configuration</li>
 *   <li>Emitting the initial query for processing</li>
 *   <li>Setting up pagination parameters</li>
 * </ul>
 */
@Slf4j
public class InitialProcessor extends Processor<InitialInput> {
  
  private final SolrConfig config;
  /**
   * Builds the base SolrQuery from config; every later page is a copy of this query with only
   * cursorMark or start changed.
   */
  private final SolrQueryBuilder queryBuilder;

  @Inject
  public InitialProcessor(SolrConfig config, SolrQueryBuilder queryBuilder) {
    this.config = config;
    this.queryBuilder = queryBuilder;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, InitialInput initialInput) {
    log.info("Starting initial Solr Connector processing");
    
    // Build initial query
    var initialQuery = queryBuilder.buildInitialQuery(
        config.properties().query(),
        config.properties().advancedQuery()
    );
    
    // Create initial query input with collection information
    final String collection = config.properties().connection().collection();
    // "*" is Solr's starting cursorMark, and offset 0 with zero documents processed starts the
    // counters. For example, with batchSize 100 and offset paging, the next pages use start 100,
    // then 200. A maxDocuments of 0 or less skips the limit check in PagingEmitter.
    var queryInput = SolrQueryInput.builder(initialQuery, collection)
        .cursorMark("*")
        .offset(0)
        .batchSize(config.properties().query().batchSize())
        .isFirstQuery(true)
        .useCursorMark(config.properties().advancedQuery().useCursorMark())
        .maxDocuments(config.properties().advancedQuery().maxDocuments())
        .documentsProcessed(0)
        .build();
    
    log.info("Emitting initial query for processing: query={}, batchSize={}, useCursorMark={}", 
        initialQuery.getQuery(), queryInput.batchSize(), queryInput.useCursorMark());
    
    // A method reference is passed, so toCandidate runs only when the emitter invokes it.
    ctx.emitCandidate(queryInput::toCandidate);
    
    return ctx.newResult();
  }
}
