/*
 * Runs work under one shared Failsafe retry policy built from the connector's retry properties.
 * The constructor sets backoff and limits, plus a failure check that tries caller-added predicates
 * first and then the configured exclusion regexes. get and run execute under that policy and
 * surface unchecked failures as FailsafeException.
 */
package com.ixsadex.connector.plugins.sitecore.retryer;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

/**
 * SiteCore specific Failsafe retryer
 */
public class SiteCoreFailsafeRetryer implements Retryer {

  /**
   * One policy is shared by all calls, so withRetryIf affects every later get and run.
   */
  private final RetryPolicy retryPolicy = new RetryPolicy();
  private List<Predicate<Throwable>> retryOnPredicates = new ArrayList<>();


  public SiteCoreFailsafeRetryer(RetryConfig.Properties retryConfig) {
    // Delays grow from delayMs by delayFactor up to maxDelayTimeMs, e.g. 100, 200, 400, 800, 1000
    // for 100, 2 and 1000; retrying ends at maxRetries or maxTimeLimitMs, whichever comes first.
    retryPolicy
        .withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS, retryConfig.delayFactor())
        .withMaxRetries(retryConfig.maxRetries())
        .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
        .retryOn(throwable -> {
          // The list is read at each failure, so predicates added after construction still apply.
          if (!retryOnPredicates.isEmpty()) {
            if (retryOnPredicates.stream().anyMatch(throwablePredicate -> throwablePredicate.test(throwable))) {
              return true;
            }
            // With predicates set and no exclusions, only failures a predicate accepts are
            // retried.
            if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
              return false;
            }
          }
          if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
            return true;
          }
          // Each regex must match the whole class name or message, e.g. java\.io\..* stops retries
          // of java.io.IOException.
          for (String doNotRetryExceptionRegex : retryConfig.errorExclusions()) {
            Pattern pattern = Pattern.compile(doNotRetryExceptionRegex);
            if (pattern.matcher(throwable.getClass().getCanonicalName()).matches()) {
              return false;
            }
            if (!Strings.isNullOrEmpty(throwable.getMessage()) && pattern.matcher(throwable.getMessage()).matches()) {
              return false;
            }
          }
          return true;
        });
  }

  private <E> boolean isCollectionNullOrEmpty(Collection<E> collection) {
    return collection == null || collection.isEmpty();
  }

  @Override
  public <T> T get(Callable<T> callable) {
    try {
      return Failsafe.with(retryPolicy).get(callable);
    } catch (FailsafeException e1) {
      // Other unchecked exceptions are wrapped so that callers catch one type.
      throw e1;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  public void run(CheckedRunnable runnable) {
    try {
      Failsafe.with(retryPolicy).run(runnable::run);
    } catch (FailsafeException e1) {
      throw e1;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  @Override
  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    retryOnPredicates.add(throwablePredicate);
    return this;
  }

  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    retryPolicy.retryIf(predicate::test);
    return this;
  }
}
