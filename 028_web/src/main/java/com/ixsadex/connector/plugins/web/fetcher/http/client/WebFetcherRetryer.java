/*
 * Runs an HTTP request callable under a resilience4j retry policy with exponential, jittered
 * backoff that retries only transient IOExceptions. The constructor turns the configured count,
 * delays and factor into a capped attempt limit and logs each retry and exhaustion. executeRequest
 * unwraps a RetriableStatusException, so the caller gets its response rather than an exception.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebFetcherRetryer {
    static final Set<Integer> RETRIABLE_STATUS_CODES = Set.of(429, 500, 502, 503, 504);

    private final Retry retry;

    public WebFetcherRetryer(int retryCount, long retryInitialDelayMs, long retryMaxDelayMs, double retryDelayFactor) {
        // A zero or negative count leaves retry null, and executeRequest then calls the callable
        // once.
        if (retryCount <= 0) {
            this.retry = null;
            return;
        }

        // Cap retryCount based on retryMaxDelayMs
        // Max delay after N retries ≈ initialDelay * factor^(N-1)
        // Solve: maxDelayMs >= initialDelay * factor^(N-1) → N <= 1 + log(maxDelay/initialDelay) / log(factor)
        int maxRetriesFromDelay = (int) (1 + Math.log((double) retryMaxDelayMs / retryInitialDelayMs) / Math.log(retryDelayFactor));
        // Example: initial 1000 ms, max 10000 ms and factor 2 give 1 + 3.32, truncated to 4, so a
        // retryCount of 5 becomes 4. A max below the initial delay gives zero or less, clamped to
        // 0, which disables retries.
        int effectiveRetryCount = Math.min(retryCount, Math.max(0, maxRetriesFromDelay));

        boolean cappedByDelay = effectiveRetryCount < retryCount;
        if (cappedByDelay) {
            logger.info("retryMaxDelayMs={} limits retries to {} (requestRetryCount was {})",
                     retryMaxDelayMs, effectiveRetryCount, retryCount);
        }

        // Exponential backoff with 10% random jitter.
        IntervalFunction intervalFn = IntervalFunction.ofExponentialRandomBackoff(
                retryInitialDelayMs, retryDelayFactor, 0.1);

        // maxAttempts counts the first call, so an effective count of 0 means a single attempt.
        RetryConfig config = RetryConfig.custom()
                .maxAttempts(effectiveRetryCount + 1) // +1 for the initial attempt
                .intervalFunction(intervalFn)
                .retryOnException(this::isRetriable)
                .build();

        this.retry = RetryRegistry.ofDefaults().retry("web-fetch", config);

        // Log retry attempts
        retry.getEventPublisher()
                .onRetry(event -> logger.info("Retry attempt={}, waitMs={}, cause={}",
                        event.getNumberOfRetryAttempts(),
                        event.getWaitInterval().toMillis(),
                        event.getLastThrowable().getMessage()));

        // The suffix shows when the delay cap, not retryCount, set the limit.
        retry.getEventPublisher()
                .onError(event -> logger.warn("Retries exhausted after {} attempts, cause={}{}",
                        event.getNumberOfRetryAttempts(),
                        event.getLastThrowable().getMessage(),
                        cappedByDelay ? " (stopped by retryMaxDelayMs=" + retryMaxDelayMs + ")" : ""));
    }

    private boolean isRetriable(Throwable t) {
        // SocketTimeoutException extends InterruptedIOException, so socket timeouts fail at once,
        // as do DNS and TLS errors.
        if (!(t instanceof java.io.IOException)) return false;
        // Do not retry on these (fail fast or mostly-permanent)
        return !(t instanceof java.io.InterruptedIOException)
                && !(t instanceof java.net.UnknownHostException)
                && !(t instanceof javax.net.ssl.SSLException);
        // Connection refused and connection reset will still be retried
    }

    /**
     * Execute a request with built-in retry policy.
     */
    public org.apache.http.HttpResponse executeRequest(
            java.util.concurrent.Callable<org.apache.http.HttpResponse> callable)
            throws java.io.IOException, java.util.concurrent.TimeoutException,
            java.lang.InterruptedException, java.util.concurrent.ExecutionException {
        try {
            if (retry == null) {
                return callable.call();
            }

            return Retry.decorateCallable(retry, callable).call();
        } catch (RetriableStatusException e) {
            // When retries run out, or with no policy, the last retriable-status response is
            // returned as a normal result.
            return e.getResponse();
        } catch (java.io.IOException | java.util.concurrent.TimeoutException
                | java.lang.InterruptedException | java.util.concurrent.ExecutionException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions, runtime ones included, become IOExceptions so callers see only the
            // declared types.
            throw new java.io.IOException("Unexpected error during request execution", e);
        }
    }

    /**
     * Extends IOException so isRetriable accepts it and a response can be retried like an I/O
     * failure.
     */
    static class RetriableStatusException extends java.io.IOException {
        private final org.apache.http.HttpResponse response;

        RetriableStatusException(org.apache.http.HttpResponse response) {
            super("Retriable HTTP status: " + response.getStatusLine().getStatusCode());
            this.response = response;
        }

        org.apache.http.HttpResponse getResponse() {
            return response;
        }
    }
}
