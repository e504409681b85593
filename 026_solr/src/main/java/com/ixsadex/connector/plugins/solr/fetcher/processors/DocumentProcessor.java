package com.ixsadex.connector.plugins.solr.fetcher.processors;

import com.ixsadex.connector.plugins.solr.config.SolrConfig;
import com.ixsadex.connector.plugins.solr.inputs.SolrQueryInput;
import com.ixsadex.connector.plugins.solr.resilience.ResilientSolrClient;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.io.IOException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Processor that handles actual document retrieval from Solr.
 * 
 * <p>This processor is responsible for:
 * <ul>
 *   <li>Executing Solr queries with proper error handling</li>
 *   <li>Emitting retrieved documents</li>
 *   <li>Managing pagination decisions</li>
 *   <li>Handling connection failures with retry logic</li>
 * </ul>
 */
@Slf4j
public class DocumentProcessor extends Processor<SolrQueryInput> {
  
  private final SolrConfig config;
  private final ResilientSolrClient solrClient;
  private final PagingEmitter pagingEmitter;

  @Inject
  public DocumentProcessor(SolrConfig config, ResilientSolrClient solrClient, PagingEmitter pagingEmitter) {
    this.config = config;
    this.solrClient = solrClient;
    this.pagingEmitter = pagingEmitter;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, SolrQueryInput input) {
    log.info("Processing Solr query: {}", input.query().getQuery());
    
    try {
      // Execute query through the resilient client
      log.debug("Executing query with retry protection");
      QueryResponse response = executeQueryWithResilience(input);
      
      // Emit all documents from this batch
      processDocuments(ctx, input, response);
      
      // Emit next batch if needed
      pagingEmitter.emitNextPage(ctx, input, response);
      
    } catch (Exception e) {
      // Any failure, including one from paging, becomes an error for this input rather than a
      // thrown exception. The method still returns a normal result afterwards.
      log.error("Query failed after all retry attempts", e);
      ctx.emitError(input, "Failed to process Solr query after retries: " + e.getMessage());
    }
    
    return ctx.newResult();
  }
  
  private QueryResponse executeQueryWithResilience(SolrQueryInput input) 
      throws SolrServerException, IOException {
    SolrQuery query = input.query();
    
    // Add advanced query parameters
    int timeoutMs = config.properties().advancedQuery().queryTimeoutMs();
    // This sets the limit on the input's own query object. Because paging copies that query, the
    // limit carries into every later page.
    query.setTimeAllowed(timeoutMs);
    
    // Configure query for replica optimization if SolrCloud
    if ("SOLRCLOUD".equals(config.properties().connection().connectionType())) {
      // Asks SolrCloud to prefer PULL replicas for reads. Other connection types leave replica
      // routing unchanged.
      query.set("shards.preference", "replica.type:PULL");
    }
    
    return solrClient.query(
        config.properties().connection().collection(), 
        query
    );
  }
  
  /**
   * An empty page emits nothing here; PagingEmitter still decides on its own whether to continue.
   */
  private void processDocuments(TypedEmitter ctx, SolrQueryInput input, QueryResponse response) {
    SolrDocumentList documents = response.getResults();
    log.info("Retrieved {} documents from Solr", documents.size());
    
    // Emit all documents as normal
    for (SolrDocument document : documents) {
      // Each document is built lazily through a supplier and wraps this page's input, so its
      // metadata reflects this page's cursor and batch size.
      ctx.emitDocument(() -> new SolrTypedDocument(document, input));
    }
  }
}
