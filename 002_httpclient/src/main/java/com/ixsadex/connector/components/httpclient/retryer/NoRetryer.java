/*
 * Implements the retryer contract without any retrying: get calls the callable exactly once and
 * returns its result, while run, withRetryOn and withRetryIf always throw
 * UnsupportedOperationException.
 */
package com.ixsadex.connector.components.httpclient.retryer;

import com.ixsadex.connector.components.httpclient.exceptions.RetryerRuntimeException;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

public class NoRetryer implements ClientRetryer {

    @Override
    public <T> T get(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RetryerRuntimeException(e);
        }
    }

    @Override
    public void run(CheckedRunnable runnable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientRetryer withRetryOn(Predicate<Throwable> throwablePredicate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> ClientRetryer withRetryIf(Predicate<T> predicate) {
        throw new UnsupportedOperationException();
    }

}
