package com.ixsadex.connector.plugins.solr.resilience;

import com.ixsadex.connector.plugins.solr.exceptions.QueryExecutionException;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.retry.Retry;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Executor that wraps Solr query execution with resilience patterns.
 * Provides both synchronous and asynchronous execution with automatic retry and circuit breaking.
 */
@Slf4j
public class ResilientSolrQueryExecutor {
    private final SolrResilienceFactory resilienceFactory;

    @Inject
    public ResilientSolrQueryExecutor(SolrResilienceFactory resilienceFactory) {
        this.resilienceFactory = resilienceFactory;
    }

    /**
     * Executes a Solr query with full resilience support.
     *
     * @param client The Solr client
     * @param collection The collection to query
     * @param query The query to execute
     * @return QueryResponse from Solr
     * @throws SolrServerException if the query fails after all retries
     * @throws IOException if an I/O error occurs after all retries
     */
    public QueryResponse executeWithResilience(SolrClient client, String collection, SolrQuery query)
            throws SolrServerException, IOException {

        log.debug("Executing Solr query with resilience - Collection: {}, Query: {}, Timeout: {}ms",
                collection, query.getQuery(), query.getTimeAllowed());

        // Create a supplier that performs the actual Solr query
        Supplier<QueryResponse> querySupplier = () -> {
            try {
                // A null or empty collection falls back to the client's default collection.
                if (collection != null && !collection.isEmpty()) {
                    return client.query(collection, query);
                } else {
                    return client.query(query);
                }
            } catch (SolrServerException | IOException e) {
                // The Supplier cannot throw checked exceptions, so they are wrapped here and
                // unwrapped after execution.
                throw new QueryExecutionException(e);
            }
        };

        // Decorate the supplier with circuit breaker and retry
        Supplier<QueryResponse> decoratedSupplier = CircuitBreaker.decorateSupplier(
                resilienceFactory.getQueryCircuitBreaker(),
                Retry.decorateSupplier(
                    resilienceFactory.getQueryRetry(),
                    querySupplier
                )
        );

        // Retry wraps the raw query and the circuit breaker wraps the retry. The breaker therefore
        // records one outcome per full retry sequence, not one per attempt. A rejection from an
        // open breaker is not a QueryExecutionException, so it passes through uncaught.
        try {
            // Execute and return result
            QueryResponse response = decoratedSupplier.get();
            log.debug("Query executed successfully (possibly after retries)");
            return response;

        } catch (QueryExecutionException e) {
            // Unwrap and throw the original exception
            Throwable cause = e.getCause();
            // This restores the original checked type for the caller. Any other cause is rewrapped
            // as SolrServerException.
            if (cause instanceof SolrServerException) {
                throw (SolrServerException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                throw new SolrServerException("Unexpected error during query execution", cause);
            }
        }
    }

    /**
     * Executes a Solr query asynchronously with full resilience support.
     * The execution runs in a separate thread.
     *
     * @param client The Solr client
     * @param collection The collection to query
     * @param query The query to execute
     * @return CompletableFuture that will contain the QueryResponse
     */
    public CompletableFuture<QueryResponse> executeWithResilienceAsync(
            SolrClient client, String collection, SolrQuery query) {

        log.debug("Executing Solr query asynchronously with resilience - Collection: {}, Query: {}, Timeout: {}ms",
                collection, query.getQuery(), query.getTimeAllowed());

        return CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return executeWithResilience(client, collection, query);
                    } catch (SolrServerException | IOException e) {
                        // The checked exception is wrapped again so it can leave the lambda.
                        // Callers see it inside the future's exceptional completion.
                        throw new QueryExecutionException(e);
                    }
                })
                .whenComplete((result, error) -> {
                    // whenComplete only logs. The returned future keeps the same result or
                    // failure.
                    if (error != null) {
                        log.error("Async query failed after all retry attempts", error);
                    } else {
                        log.debug("Async query executed successfully");
                    }
                });
    }
}
