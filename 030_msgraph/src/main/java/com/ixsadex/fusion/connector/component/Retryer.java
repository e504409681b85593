package com.ixsadex.fusion.connector.component;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Runs a call under a retry policy. Implementations rethrow a final failure unchecked.
 */
public interface Retryer {

  <T> T get(Callable<T> callable);

  /**
   * Adds a rule that decides, per failure, whether the call is tried again; returns this retryer.
   */
  Retryer withRetryOn(Predicate<Throwable> throwablePredicate);
}
