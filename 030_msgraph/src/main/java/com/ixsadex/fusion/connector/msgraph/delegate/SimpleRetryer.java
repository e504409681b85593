/*
 * Runs each action exactly once, with no retry. Checked exceptions are wrapped in a
 * RuntimeException and unchecked ones are rethrown as they are, so callers see only unchecked
 * exceptions. The class has no state, so the single DEFAULT instance can be shared.
 */
package com.ixsadex.fusion.connector.msgraph.delegate;

import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

class SimpleRetryer implements Retryer {

  public static final SimpleRetryer DEFAULT = new SimpleRetryer();

  @Override
  public <T> T get(Callable<T> callable) {
    try {
      return callable.call();
    } catch (Exception e) {
      throw repackToRuntime(e);
    }
  }

  public void run(CheckedRunnable runnable) {
    try {
      runnable.run();
    } catch (Exception e) {
      throw repackToRuntime(e);
    }
  }

  /**
   * Both configuration methods throw, so this retryer cannot be set up to retry.
   */
  public Retryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    throw new UnsupportedOperationException("This implementation does not support retry");
  }

  public <T> Retryer withRetryIf(Predicate<T> predicate) {
    throw new UnsupportedOperationException("This implementation does not support retry");
  }

  private RuntimeException repackToRuntime(Exception e) {
    // An IOException, for example, becomes a RuntimeException with it as the cause, while an
    // IllegalStateException passes through as is; either way the original stays in the causal
    // chain.
    return e instanceof RuntimeException ? (RuntimeException) e :
        new RuntimeException(e);
  }
}
