package com.ixsadex.connector.plugins.solr.fetcher.processors;

import com.ixsadex.connector.plugins.solr.inputs.SolrQueryInput;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Component responsible for emitting paging queries.
 * 
 * <p>This component handles:
 * <ul>
 *   <li>Evaluating whether more pages should be fetched</li>
 *   <li>Building next query inputs for pagination</li>
 *   <li>Managing different pagination strategies (cursor mark vs offset)</li>
 * </ul>
 */
@Slf4j
public class PagingEmitter {
  
  /**
   * Emits the next page query if appropriate based on current results and configuration.
   * 
   * @param ctx Typed emitter for emitting queries
   * @param input Current query input
   * @param response Response from current query
   */
  public void emitNextPage(TypedEmitter ctx, SolrQueryInput input, QueryResponse response) {
    var results = response.getResults();
    long totalFound = results.getNumFound();
    int documentsReturned = results.size();
    // This is the running total across pages. For example, 200 already processed plus a page of
    // 100 gives 300. A maxDocuments of 0 or less skips the limit check below.
    int newDocumentsProcessed = input.documentsProcessed() + documentsReturned;
    
    // Check if we've hit the maximum document limit
    if (input.maxDocuments() > 0 && newDocumentsProcessed >= input.maxDocuments()) {
      log.info("Reached maximum document limit: {}", input.maxDocuments());
      return;
    }
    
    // Check if there are more results to fetch
    boolean hasMoreResults = newDocumentsProcessed < totalFound;
    
    // With 300 processed of 1000 found, another page is requested; at 1000 of 1000, paging ends.
    if (hasMoreResults) {
      log.info("More results available ({}/{} processed)", newDocumentsProcessed, totalFound);
      
      if (input.useCursorMark()) {
        // Use cursor mark for deep paging
        if (response.getNextCursorMark() != null) {
          emitCursorMarkQuery(ctx, input, response, newDocumentsProcessed);
        } else {
          // Cursor mark should always be present when useCursorMark=true
          // This indicates a possible Solr configuration issue
          log.error("Expected cursor mark in response but received null - possible Solr configuration issue");
          ctx.emitError(input, "Cursor mark pagination failed: response missing nextCursorMark");
        }
      } else {
        emitOffsetQuery(ctx, input, newDocumentsProcessed);
      }
    } else {
      log.info("No more results available, pagination complete");
    }
  }
  
  private void emitCursorMarkQuery(TypedEmitter ctx, SolrQueryInput input, 
                                   QueryResponse response, int newDocumentsProcessed) {
    // Never null here, because the caller checks for it before calling.
    String nextCursorMark = response.getNextCursorMark();
    
    // Prevent infinite recursion if cursor mark doesn't advance
    if (nextCursorMark.equals(input.cursorMark())) {
      log.warn("Cursor mark didn't advance, stopping pagination to prevent infinite loop");
      return;
    }
    
    log.info("Using cursor mark pagination: {}", nextCursorMark);
    
    // Create next query with updated cursor mark  
    SolrQuery nextQuery = input.query().getCopy();
    nextQuery.set("cursorMark", nextCursorMark);
    // Solr rejects cursorMark combined with a nonzero start, so start is removed.
    nextQuery.remove("start");
    
    // The offset is carried over unchanged, since cursor paging does not use it.
    var nextInput = SolrQueryInput.builder(nextQuery, input.collection())
        .batchSize(input.batchSize())
        .isFirstQuery(false)
        .useCursorMark(true)
        .maxDocuments(input.maxDocuments())
        .documentsProcessed(newDocumentsProcessed)
        .cursorMark(nextCursorMark)
        .offset(input.offset())
        .build();
    
    ctx.emitCandidate(nextInput::toCandidate);
  }
  
  private void emitOffsetQuery(TypedEmitter ctx, SolrQueryInput input, int newDocumentsProcessed) {
    // The offset advances by batch size, not by documents returned. For example, offset 200 with
    // batch size 100 gives start 300.
    int nextOffset = input.offset() + input.batchSize();
    log.info("Using offset pagination: {}", nextOffset);
    
    // Copy the query so the current input's query is left unchanged
    SolrQuery nextQuery = input.query().getCopy();
    nextQuery.setStart(nextOffset);
    // Drops any cursorMark so Solr pages by start alone.
    nextQuery.remove("cursorMark");
    
    var nextInput = SolrQueryInput.builder(nextQuery, input.collection())
        .batchSize(input.batchSize())
        .isFirstQuery(false)
        .useCursorMark(false)
        .maxDocuments(input.maxDocuments())
        .documentsProcessed(newDocumentsProcessed)
        .offset(nextOffset)
        .build();
    
    ctx.emitCandidate(nextInput::toCandidate);
  }
}
