package com.ixsadex.connector.plugins.solr.resilience;

import com.ixsadex.connector.plugins.solr.exceptions.QueryExecutionException;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

/**
 * Factory for creating resilience patterns (retry and circuit breaker) for Solr operations.
 * <p>
 * Provides pre-configured Retry and CircuitBreaker instances with defaults suitable for
 * Solr query operations.
 *
 */
@Slf4j
public class SolrResilienceFactory {

    private final Retry queryRetry;
    private final CircuitBreaker queryCircuitBreaker;

    @Inject
    public SolrResilienceFactory() {
        // Built once per factory. Every executor sharing this factory shares the same retry and
        // breaker state, both named "solr-query".
        this.queryRetry = createRetryPolicy();
        this.queryCircuitBreaker = createCircuitBreaker();
    }

    /**
     * Creates retry policy for query operations.
     *
     * Default configuration:
     * - Max attempts: 3
     * - Wait duration: 1000ms with exponential backoff (multiplier: 2)
     * - Retry on: SocketTimeoutException, TimeoutException, IOException,
     *   SolrServerException with an IOException root cause, SolrException with 5xx status codes
     * - Skip retry on: SolrException with status codes below 500 (client errors)
     */
    private Retry createRetryPolicy() {
        // Three attempts means the first call plus two retries. Waits grow 1000 ms, then 2000 ms,
        // so up to 3 s of backoff per query. failAfterMaxAttempts only affects result-based
        // retries, and none are configured here.
        RetryConfig config = RetryConfig.custom()
                .maxAttempts(3)
                .intervalFunction(IntervalFunction.ofExponentialBackoff(1000, 2.0))
                .retryOnException(this::shouldRetry)
                .failAfterMaxAttempts(true)
                .writableStackTraceEnabled(true)
                .build();

        Retry retry = Retry.of("solr-query", config);

        // Log retry attempts for visibility
        retry.getEventPublisher()
                .onRetry(event -> {
                    log.warn("Retry attempt {} for Solr query after {}ms wait",
                            event.getNumberOfRetryAttempts(),
                            event.getWaitInterval().toMillis());
                })
                .onError(event -> {
                    log.error("Solr query failed after {} retry attempts",
                            event.getNumberOfRetryAttempts());
                })
                .onSuccess(event -> {
                    // Keeps the info log to successes that needed at least one retry.
                    if (event.getNumberOfRetryAttempts() > 0) {
                        log.info("Solr query succeeded after {} retry attempts",
                                event.getNumberOfRetryAttempts());
                    }
                });

        return retry;
    }

    /**
     * Creates circuit breaker for query operations.
     *
     * Default configuration:
     * - Failure rate threshold: 50% (opens circuit if half of recent calls fail)
     * - Sliding window: COUNT_BASED with size 10
     * - Wait duration in open state: 30 seconds
     * - Permitted calls in half-open state: 3
     * - Slow call duration threshold: 5 seconds
     */
    private CircuitBreaker createCircuitBreaker() {
        // The breaker rates the last 10 recorded calls. For example, 5 failures out of 10 reach
        // the 50% threshold and open it. Likewise, 5 of 10 calls taking over 5 s open it. After 30
        // s it moves to half-open on its own, and 3 trial calls decide whether it closes or
        // reopens.
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.COUNT_BASED)
                .slidingWindowSize(10)
                .failureRateThreshold(50.0f)
                .waitDurationInOpenState(Duration.ofSeconds(30))
                .slowCallDurationThreshold(Duration.ofSeconds(5))
                .slowCallRateThreshold(50.0f)
                .permittedNumberOfCallsInHalfOpenState(3)
                .automaticTransitionFromOpenToHalfOpenEnabled(true)
                .recordExceptions(
                        QueryExecutionException.class,
                        SolrServerException.class,
                        java.net.SocketTimeoutException.class,
                        java.util.concurrent.TimeoutException.class,
                        IOException.class
                )
                .ignoreExceptions(
                        IllegalArgumentException.class,
                        IllegalStateException.class
                )
                .build();

        CircuitBreaker circuitBreaker = CircuitBreaker.of("solr-query", config);

        // Log circuit breaker state transitions for visibility
        circuitBreaker.getEventPublisher()
                .onStateTransition(event -> {
                    log.info("Circuit breaker state transition: {} -> {}",
                            event.getStateTransition().getFromState(),
                            event.getStateTransition().getToState());
                })
                .onCallNotPermitted(event -> {
                    log.warn("Circuit breaker is OPEN - query rejected to prevent cascade failure");
                })
                .onError(event -> {
                    log.debug("Circuit breaker recorded error: {}", event.getThrowable().getMessage());
                });

        return circuitBreaker;
    }

    /**
     * Determines if an exception is retryable.
     *
     * Retryable scenarios:
     * - Timeout exceptions (SocketTimeoutException, TimeoutException)
     * - I/O exceptions (network errors)
     * - SolrServerException with IOException root cause
     * - SolrException with 5xx status codes (server errors)
     *
     * Non-retryable scenarios:
     * - SolrException with 4xx status codes (client errors like bad query)
     * - Any other exception type
     */
    boolean shouldRetry(Throwable throwable) {
        // Query suppliers wrap SolrServerException and IOException in QueryExecutionException;
        // the failure is judged by its cause.
        if (throwable instanceof QueryExecutionException && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }

        // Network and timeout issues should always be retried
        if (throwable instanceof SocketTimeoutException ||
            throwable instanceof TimeoutException ||
            throwable instanceof IOException) {
            log.debug("Retrying due to network/timeout issue: {}", throwable.getClass().getSimpleName());
            return true;
        }

        // SolrServerException wraps many transport errors
        if (throwable instanceof SolrServerException) {
            SolrServerException sse = (SolrServerException) throwable;
            Throwable rootCause = sse.getRootCause();

            // Retry if the root cause is a transient I/O issue
            if (rootCause instanceof IOException) {
                log.debug("Retrying due to SolrServerException with IOException root cause");
                return true;
            }

            log.debug("Not retrying SolrServerException - root cause: {}",
                    rootCause != null ? rootCause.getClass().getSimpleName() : "none");
            return false;
        }

        // SolrException: retry on 5xx server errors, not on 4xx client errors
        if (throwable instanceof SolrException) {
            SolrException se = (SolrException) throwable;
            // For example, 503 retries while 400 or 404 do not. Any code below 500 counts as
            // non-retryable.
            boolean shouldRetry = se.code() >= 500;
            log.debug("SolrException with code {} - retry: {}", se.code(), shouldRetry);
            return shouldRetry;
        }

        // Don't retry other exceptions
        log.debug("Not retrying exception type: {}", throwable.getClass().getSimpleName());
        return false;
    }

    /**
     * Get the configured retry policy for query operations.
     */
    public Retry getQueryRetry() {
        return queryRetry;
    }

    /**
     * Get the configured circuit breaker for query operations.
     */
    public CircuitBreaker getQueryCircuitBreaker() {
        return queryCircuitBreaker;
    }

}
