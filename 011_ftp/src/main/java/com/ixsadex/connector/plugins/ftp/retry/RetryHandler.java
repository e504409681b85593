package com.ixsadex.connector.plugins.ftp.retry;

import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.wrapper.RetryConfigWrapper;

import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a client operation, retrying failures with exponential backoff: the first retry waits
 * initialDelayMs, each next one backoffMultiplier times longer, capped at maxDelayMs, and every wait
 * is spread by +/- randomizationFactor. A failure carrying a permanent (5xx) FTP reply is not
 * retried, as it would fail the same way again.
 */
@Slf4j
public class RetryHandler {

  /**
   * An operation that may fail with any exception.
   */
  @FunctionalInterface
  public interface RetryableOperation<T> {
    T execute() throws Exception;
  }

  private final RetryConfigWrapper retryConfig;

  public RetryHandler(RetryConfigWrapper retryConfig) {
    this.retryConfig = retryConfig;
  }

  public <T> T executeWithRetry(RetryableOperation<T> operation, String operationName) throws FtpClientException {
    final int maxAttempts = retryConfig.isRetryEnabled() ? retryConfig.maxRetries() + 1 : 1;
    long delayMs = retryConfig.initialDelayMs();
    for (int attempt = 1; ; attempt++) {
      try {
        return operation.execute();
      } catch (Exception e) {
        if (attempt >= maxAttempts || isPermanent(e)) {
          throw new FtpClientException(
              String.format("%s failed after %d attempt(s): %s", operationName, attempt, e.getMessage()), e);
        }
        final long waitMs = randomize(Math.min(delayMs, retryConfig.maxDelayMs()));
        log.warn("{} failed (attempt {} of {}), retrying in {} ms: {}", operationName, attempt, maxAttempts, waitMs,
            e.getMessage());
        sleep(waitMs, operationName, e);
        delayMs = (long) Math.min(delayMs * retryConfig.backoffMultiplier(), retryConfig.maxDelayMs());
      }
    }
  }

  private static boolean isPermanent(Exception e) {
    return e instanceof FtpConnectionException
        && ((FtpConnectionException) e).hasReplyCode()
        && ((FtpConnectionException) e).getReplyCode() >= 500;
  }

  private long randomize(long delayMs) {
    final double spread = delayMs * retryConfig.randomizationFactor();
    return Math.max(0, Math.round(delayMs - spread + ThreadLocalRandom.current().nextDouble() * 2 * spread));
  }

  private static void sleep(long waitMs, String operationName, Exception cause) throws FtpClientException {
    try {
      Thread.sleep(waitMs);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new FtpClientException(operationName + " interrupted while waiting to retry", cause);
    }
  }
}
