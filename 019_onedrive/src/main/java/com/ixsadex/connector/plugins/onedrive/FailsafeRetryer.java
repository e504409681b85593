/*
 * Runs callables and runnables under a Failsafe retry policy whose backoff, retry count and time
 * limit come from a RetryConfig, or, for the shared DEFAULT instance, with zero retries. Whether a
 * failure is retried is decided on each failure by the policy's retryOn rule, which reads the
 * predicates in retryOnPredicates and the configured exclusion regexes. Because the rule reads the
 * list when a failure happens, predicates added through withRetryOn after construction still take
 * effect. Callers see failures as FailsafeException: one Failsafe already threw passes through
 * unchanged, and any other RuntimeException is wrapped in one.
 */
package com.ixsadex.connector.plugins.onedrive;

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

public class FailsafeRetryer implements Retryer {
  private final RetryConfig.Properties retryConfig;
  private final RetryPolicy retryPolicy;
  /**
   * Mutable and shared by every caller of this instance; withRetryOn appends to it with no copy or
   * synchronisation.
   */
  private List<Predicate<Throwable>> retryOnPredicates = new ArrayList<>();

  public static final FailsafeRetryer DEFAULT = new FailsafeRetryer();

  /**
   * Backs DEFAULT: withMaxRetries(0) means each call runs exactly once, and no retryOn rule is
   * installed.
   */
  private FailsafeRetryer() {
    this.retryConfig = null;
    this.retryPolicy = new RetryPolicy().withMaxRetries(0);
  }

  public FailsafeRetryer(RetryConfig.Properties retryConfig) {
    this.retryConfig = retryConfig;
    this.retryPolicy = new RetryPolicy();

    //Set values from Retry Config
    retryPolicy
            .withBackoff(retryConfig.delayMs(), retryConfig.maxDelayTimeMs(),
                    TimeUnit.MILLISECONDS, retryConfig.delayFactor())
            .withMaxRetries(retryConfig.maxRetries())
            .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
            .retryOn(throwable -> {
                      // With caller predicates present, a match forces a retry even if an
                      // exclusion would match. With no match and no exclusions the failure is not
                      // retried; with no match and some exclusions, the exclusion check below
                      // decides.
                      if (!retryOnPredicates.isEmpty()) {
                        if (retryOnPredicates.stream().anyMatch(throwablePredicate -> throwablePredicate.test(throwable))) {
                          return true;
                        } else if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                          return false;
                        }
                      }

                      // Reached with no caller predicates, or with no match when exclusions exist;
                      // retrying by default is the behaviour when nothing excludes the failure.
                      if (isCollectionNullOrEmpty(retryConfig.errorExclusions())) {
                        return true;
                      }

                      // Each regex must match the whole text (matches, not find). For example,
                      // ".*Timeout.*" excludes a class whose canonical name is
                      // "java.net.SocketTimeoutException", or any message containing "Timeout".
                      for (String doNotRetryExceptionRegex : retryConfig.errorExclusions()) {
                        Pattern pattern = Pattern.compile(doNotRetryExceptionRegex);

                        if (pattern.matcher(throwable.getClass().getCanonicalName()).matches()) {
                          return false;
                        } else if (!Strings.isNullOrEmpty(throwable.getMessage())
                                && pattern.matcher(throwable.getMessage()).matches()) {
                          return false;
                        }
                      }

                      // No exclusion matched the class name or the message, so the failure is
                      // retried.
                      return true;
                    }
                    );
  }

  private <E> boolean isCollectionNullOrEmpty(Collection<E> collection) {
    return collection == null || collection.isEmpty();
  }

  @Override
  public <T> T get(Callable<T> callable) {
    T result;

    try {
      result = Failsafe.with(retryPolicy).get(callable);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }

    return result;
  }

  /**
   * Same wrapping rules as get, for work that returns no value.
   */
  public void run(CheckedRunnable runnable) {
    try {
      Failsafe.with(retryPolicy).run(runnable::run);
    } catch (FailsafeException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new FailsafeException(e);
    }
  }

  @Override
  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    this.retryOnPredicates.add(throwablePredicate);
    return this;
  }

  /**
   * Adds a check on the returned result rather than on a thrown failure, so a result the predicate
   * accepts triggers another attempt; it changes the shared policy for every later call.
   */
  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    retryPolicy.retryIf(predicate::test);
    return this;
  }
}
