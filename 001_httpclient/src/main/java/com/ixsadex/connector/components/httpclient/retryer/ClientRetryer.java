package com.ixsadex.connector.components.httpclient.retryer;

import com.google.common.base.Throwables;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RetryerRuntimeException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.ResponseProcessingException;

/**
 * Allows to retry request in case of error or other condition happen.
 */
public interface ClientRetryer {
  /**
   * Executes target handler and returns result. Uses internal retry strategy in case of problem. In case of issue
   * target callable raise and {@code RetryerRuntimeException}.
   * <p/>
   * In the case of 'checked' exceptions includes into method signature, user can wrap call of this method into TryCatch
   * block and checks for {@code RetryerRuntimeException} to ensure for different types of exceptions. But this is tricky
   * and adds more complexity. Consider the use of {@code checkedGet} method and throwing {@code ClientException}
   * in the event of error.
   * <p/>
   * If there is no plans to check exception type, and in case of any exception test should just be FAILED,
   * then it quiet OK to NOT use 'checked' versions of methods.
   *
   * @param callable method to apply
   * @param <T>      type of callable return type
   * @return result of callable
   */
  <T> T get(Callable<T> callable);

  /**
   * Works like {@code get} but @throws ClientException in case of problem with target handler or strategy.
   * Provide nice usability of ClientRetryer class since client code doesn't need to catch RetryerRuntimeException.
   *
   * @param callable method to apply and return result
   * @param <T>      type of callable return type
   * @return result of callable
   * @throws ClientException in case of problem with target callable or strategy
   */
  default <T> T checkedGet(Callable<T> callable) throws ClientException {
    // The ResponseProcessingException catch must stay before ProcessingException, its superclass,
    // or it would be unreachable and fail to compile.
    try {
      return get(callable);
    } catch (ResponseProcessingException e) {
      if (e.getResponse() != null) { // Format exception to back-compatible, so the test can analyse error status
        // Keeps the real HTTP status from the response instead of the default 500.
        throw ClientException.create(e.getMessage(), e.getResponse().getStatus(), e);
      }
      // With no response there is no status to keep, so the root-cause unwrapping below applies.
      throw repackToClientRuntimeException(e);
    } catch (RetryerRuntimeException | ProcessingException e) {
      // repack either throws a ClientException or ClientRuntimeException itself, or returns a new
      // ClientRuntimeException that is thrown here.
      throw repackToClientRuntimeException(e);
    }
  }

  /**
   * Provided to satisfy checked exceptions.
   * Ensures that, it doesn't require to catch "ClientRuntimeException" all over the place.
   */
  interface CheckedRunnable<X extends Exception> {
    /**
     * The type parameter lets lambdas throw checked exceptions; run accepts the raw type, so any
     * exception type is allowed.
     */
    void run() throws X;
  }

  /**
   * Executes target handler. Use internal retry strategy in case of problem. In case of issue
   * target callable raise an {@code RetryerRuntimeException}.
   *
   * @param runnable void method to run
   */
  void run(CheckedRunnable runnable);

  /**
   * Allow redefine strategy depend on raised exception.
   * Useful in case when needs to add extra retry trigger.
   * If overridden, desired predicate will be called first and fallback to original strategy reprocess error if expectation not match.
   *
   * @param throwablePredicate predicate on exceptions
   * @return instance with the updated retry strategy
   */
  default ClientRetryer withRetryOn(Predicate<Throwable> throwablePredicate) {
    // These builder-style defaults throw UnsupportedOperationException; each implementation
    // enables only the ones it supports.
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Allow redefine strategy depend on execution result
   * Useful in case when needs to add extra retry trigger.
   * If overridden, desired predicate will be called first and fallback to original strategy, if retry hasn't been triggered
   * and predicate reported "success"
   *
   * @param predicate predicate on result
   * @param <T>       type of a result
   * @return instance with the updated retry strategy
   */
  default <T> ClientRetryer withRetryIf(Predicate<T> predicate) {
    throw new UnsupportedOperationException("not implemented");
  }

  default ClientRetryer addExcludePattern(Pattern exclusionPattern) {
    throw new UnsupportedOperationException("not implemented");
  }

  default ClientRetryer addInclusionPattern(Pattern inclusionPatter) {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Adds an exception type that triggers a retry.
   */
  default ClientRetryer retryOn(Class<? extends Throwable> failure) {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Adds an exception type that stops retrying at once.
   */
  default ClientRetryer abortOn(Class<? extends Throwable> failure) {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Method removes 'extra wrap' from current exception and re-throws it as {@code ClientException}.
   * Since {@code RetryerRuntimeException} and/or {@code ClientRuntimeException} can wrap {@code ClientException} <br/>
   * Note: when no {@code ClientException} is found, a {@code ClientRuntimeException} is returned
   * so that callers can use it in a 'throw' statement.
   *
   * @param e exception to unwrap and re-throw
   * @return wrapped root cause when it is not a {@code ClientException}
   * @throws ClientException unwrapped exception
   */
  default ClientRuntimeException repackToClientRuntimeException(Exception e) throws ClientException {
    // Follows the cause chain to the innermost throwable, so only that one is inspected below.
    Throwable t = Throwables.getRootCause(e);

    // A root ClientRuntimeException is rethrown as is instead of being wrapped again.
    if (t instanceof ClientRuntimeException) {
      ClientRuntimeException clientExp = (ClientRuntimeException) t;
      if (clientExp.getCause() instanceof ClientException) {
        throw (ClientException) clientExp.getCause();
      }
      throw clientExp;
    }
    // A root ClientException is rethrown and all of its wrappers are discarded, so callers catch
    // the checked type directly.
    if (t instanceof ClientException) {
      throw (ClientException) t;
    }
    if (t instanceof IOException) {
      IOException io = (IOException) t;
      if (io.getCause() instanceof ClientException) {
        throw (ClientException) io.getCause();
      }
    }
    Throwable innerException = t != null ? t : e;
    // Any other root, e.g. a socket timeout, comes back wrapped and not thrown, so the caller can
    // write "throw repack...(e)".
    return new ClientRuntimeException(innerException);
  }

}
