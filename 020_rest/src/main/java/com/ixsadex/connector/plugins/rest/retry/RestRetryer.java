/*
 * Runs calls through a resilience4j retry that repeats only on a ClientException carrying one of
 * the listed HTTP statuses, waits with randomized exponential backoff, and logs each retry at
 * error level. With no retry properties the callable runs once, and execute rethrows the client
 * exception types unchanged while wrapping any other failure in ClientRuntimeException.
 */
package com.ixsadex.connector.plugins.rest.retry;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RequestInterruptedException;
import com.ixsadex.connector.plugins.rest.config.http.RetryProperties;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestRetryer {

  private static final String ATTEMPT_LOGGING_MESSAGE =
      "Failed attempt logged. RetryCount={}, intervalMs={}ms, StartTime={}, Failure={}";
  private static final List<Integer> RETRY_STATUS_CODES = Arrays.asList(408, 429, 500, 502, 503, 504);
  private final Retry retryer;

  public RestRetryer(RetryProperties retryConfig) {
    if (retryConfig == null) {
      this.retryer = null;
      return;
    }
    // The first wait is about 500 ms and grows by 1.5 per retry with ±20% jitter, capped at
    // maxDelayTime: roughly 400–600 ms, then 600–900 ms, then 900–1350 ms.
    IntervalFunction intervalFn = IntervalFunction.ofExponentialRandomBackoff(
        500L, 1.5D, 0.2D, retryConfig.maxDelayTime());
    RetryConfig retryPolicy = RetryConfig.custom()
        .maxAttempts(retryConfig.retryCount())
        .intervalFunction(intervalFn)
        .retryOnException(this::shouldRetryWhen)
        .build();
    // A new default registry is created for each instance, so separate RestRetryer objects do not
    // share a Retry.
    this.retryer = RetryRegistry.ofDefaults().retry("request", retryPolicy);
    this.retryer.getEventPublisher().onRetry(event -> log.error(
        ATTEMPT_LOGGING_MESSAGE,
        event.getNumberOfRetryAttempts(),
        event.getWaitInterval().toMillis(),
        event.getCreationTime().toEpochSecond(),
        event.getLastThrowable().getMessage()));
  }

  public <T> T execute(Callable<T> callable) throws ClientException {
    try {
      if (retryer == null) {
        return callable.call();
      }

      Callable<T> call = Retry.decorateCallable(retryer, callable);
      return call.call();
    } catch (ClientException | RequestInterruptedException | ClientRuntimeException exception) {
      throw exception;
    } catch (Throwable throwable) {
      throw new ClientRuntimeException(throwable);
    }
  }

  private boolean shouldRetryWhen(Throwable throwable) {
    if (throwable instanceof ClientException) {
      int statusCode = ((ClientException) throwable).status();
      return RETRY_STATUS_CODES.contains(statusCode);
    }
    return false;
  }
}
