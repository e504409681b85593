package com.ixsadex.connector.plugins.solr.resilience;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.retry.Retry;

import java.util.function.Supplier;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Executor for query operations with Circuit Breaker and Retry resilience patterns.
 * <p>
 * This class wraps query/fetch operations (especially cursor-mark queries) with:
 * <ul>
 *   <li><b>Circuit Breaker</b>: Monitors query success/failure rates and prevents
 *       cascade failures by short-circuiting calls when Solr is struggling</li>
 *   <li><b>Retry</b>: Automatically retries transient failures (timeouts, I/O errors)
 *       with exponential backoff</li>
 * </ul>
 *
 * This ensures the connector gracefully handles Solr server issues like:
 * <ul>
 *   <li>High query timeout rates</li>
 *   <li>Temporary Solr unavailability</li>
 *   <li>Network flakiness during cursor-mark iteration</li>
 * </ul>
 *
 */
@Slf4j
public class ResilienceExecutor {

    /**
     * Shared across every execute() call, so all queries feed one retry policy and one circuit
     * breaker.
     */
    private final SolrResilienceFactory resilienceFactory;

    @Inject
    public ResilienceExecutor(SolrResilienceFactory resilienceFactory) {
        this.resilienceFactory = resilienceFactory;
    }

    /**
     * Execute a query operation with circuit breaker and retry protection.
     * <p>
     * The circuit breaker wraps the retry logic - if the retry attempts fail,
     * the circuit breaker records the failure and may open the circuit.
     * Once open, all subsequent calls fail fast without attempting the operation.
     *
     * @param querySupplier Supplier that executes the query
     * @param <T> Return type of the query
     * @return Query result
     * @throws RuntimeException if the circuit is open or retries are exhausted
     */
    public <T> T execute(Supplier<T> querySupplier) {
        // Wrap with circuit breaker first (outer wrapper)
        Supplier<T> circuitBreakerSupplier = CircuitBreaker.decorateSupplier(
                resilienceFactory.getQueryCircuitBreaker(),
                // Then wrap with retry (inner wrapper)
                Retry.decorateSupplier(
                        resilienceFactory.getQueryRetry(),
                        querySupplier
                )
        );

        // Because the breaker is outer, one execute() counts as a single breaker call however many
        // retry attempts run inside it. Its measured duration includes the retry waits, so the
        // slow-call threshold applies to the whole sequence. An open breaker rejects the call
        // before any attempt or retry starts.
        return circuitBreakerSupplier.get();
    }

}
