package com.ixsadex.connector.plugins.solr.resilience;

import com.ixsadex.connector.plugins.solr.exceptions.QueryExecutionException;

import java.io.IOException;
import java.util.function.Supplier;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Wrapper for SolrClient that adds circuit breaker and retry resilience to query operations.
 * <p>
 * This wrapper intercepts SolrClient.query() calls and applies:
 * <ul>
 *   <li>Retry logic: Automatically retries transient failures with exponential backoff</li>
 *   <li>Circuit Breaker: Prevents cascade failures by short-circuiting when error rate exceeds threshold</li>
 * </ul>
 *
 * This ensures the connector handles Solr timeouts and failures gracefully.
 *
 */
@Slf4j
public class ResilientSolrClient {

    private final SolrClient solrClient;
    private final ResilienceExecutor resilienceExecutor;

    @Inject
    public ResilientSolrClient(SolrClient solrClient, ResilienceExecutor resilienceExecutor) {
        this.solrClient = solrClient;
        this.resilienceExecutor = resilienceExecutor;
    }

    /**
     * Execute a Solr query with retry and circuit breaker protection.
     *
     * @param collection Collection to query
     * @param query SolrQuery with timeout configured via setTimeAllowed()
     * @return QueryResponse from Solr
     * @throws SolrServerException if the query fails after retries
     * @throws IOException if there's a network error after retries
     */
    public QueryResponse query(String collection, SolrQuery query) throws SolrServerException, IOException {
        log.debug("Executing Solr query with resilience - Collection: {}, Query: {}, Timeout: {}ms",
                collection, query.getQuery(), query.getTimeAllowed());

        // Supplier cannot throw checked exceptions, so SolrServerException and IOException travel
        // wrapped in QueryExecutionException and are unwrapped below. The retry judges the wrapped
        // Solr exception and the breaker records the wrapper (SolrResilienceFactory).
        Supplier<QueryResponse> querySupplier = () -> {
            try {
                // A null or empty collection falls back to the client's default collection.
                if (collection != null && !collection.isEmpty()) {
                    return solrClient.query(collection, query);
                } else {
                    return solrClient.query(query);
                }
            } catch (SolrServerException | IOException e) {
                throw new QueryExecutionException(e);
            }
        };

        try {
            // Only QueryExecutionException is caught. Any other runtime exception, including the
            // rejection from an open breaker, reaches the caller unchanged.
            QueryResponse response = resilienceExecutor.execute(querySupplier);
            log.debug("Query executed successfully (possibly after retries)");
            return response;
        } catch (QueryExecutionException e) {
            // Unwrap the original exception
            Throwable cause = e.getCause();
            if (cause instanceof SolrServerException) {
                throw (SolrServerException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                // A cause of any other type, or a null cause, is rewrapped so callers only see the
                // declared checked exceptions.
                throw new SolrServerException("Unexpected error during query execution", cause);
            }
        }
    }

    /**
     * Close the underlying SolrClient.
     * This method does not have resilience logic as it's a cleanup operation.
     */
    public void close() {
        if (solrClient != null) {
            // A failed close is logged and swallowed, so close() never throws IOException.
            try {
                solrClient.close();
                log.debug("SolrClient closed successfully");
            } catch (IOException e) {
                log.warn("Error closing SolrClient", e);
            }
        }
    }
}
