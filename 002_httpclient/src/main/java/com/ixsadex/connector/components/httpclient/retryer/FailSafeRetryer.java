/*
 * Runs calls under a Failsafe retry policy built from HttpRetryConfig properties: exponential
 * backoff, a retry cap and a total time limit. A failure is aborted when its class canonical name
 * or message fully matches an exclusion pattern, or when it is an UnknownHostException. Retry
 * conditions come from inclusion patterns, from the fluent retryOn and withRetryIf methods, and,
 * for the HTTP factory, from client exceptions and wrapped processing errors. The policy and both
 * pattern lists are shared by every get and run call, so additions after construction affect later
 * executions.
 */
package com.ixsadex.connector.components.httpclient.retryer;

import com.ixsadex.connector.components.httpclient.config.HttpRetryConfig;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RetryerRuntimeException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailSafeRetryer implements ClientRetryer {
    private static final Logger logger = LoggerFactory.getLogger(FailSafeRetryer.class);

    /**
     * Each retryOn, abortOn and retryIf call appends a condition to this policy rather than
     * replacing earlier ones.
     */
    private final RetryPolicy retryPolicy;
    private final List<Pattern> exclusionsPatternsCache;
    private final List<Pattern> inclusionsPatternsCache;

    private FailSafeRetryer(final HttpRetryConfig.Properties properties) {
        exclusionsPatternsCache = new ArrayList<>();
        // Inclusions start empty and are filled only through addInclusionPattern.
        inclusionsPatternsCache = new ArrayList<>();

        // A null or empty exclusion list leaves the cache empty, so isExcluded returns false for
        // every failure.
        if (properties.errorExclusions() != null && !properties.errorExclusions().isEmpty()) {
            properties.errorExclusions().forEach(p -> exclusionsPatternsCache.add(Pattern.compile(p)));
        }

        // With delayMs 100, delayFactor 2 and maxDelayTimeMs 1000, the waits run 100, 200, 400,
        // 800 and then stay at 1000 ms until maxRetries or maxTimeLimitMs is reached. The lambdas
        // read the pattern lists when a failure occurs, so patterns added later still apply.
        retryPolicy = new RetryPolicy()
                .withBackoff(properties.delayMs(),
                        properties.maxDelayTimeMs(),
                        TimeUnit.MILLISECONDS, properties.delayFactor())
                .withMaxRetries(properties.maxRetries())
                .withMaxDuration(properties.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
                .abortOn(throwable -> isExcluded(throwable))
                .abortOn(UnknownHostException.class)
                .retryOn(throwable -> isIncluded(throwable));
    }

    public static ClientRetryer clientRetryer(final HttpRetryConfig.Properties properties) {
        return new FailSafeRetryer(properties);
    }

    public static ClientRetryer httpClientRetryer(final HttpRetryConfig.Properties properties) {
        final FailSafeRetryer retryer = new FailSafeRetryer(properties);
        // Both client exception types become retryable on top of whatever the pattern lists
        // decide.
        retryer.retryOn(ClientException.class)
                .retryOn(ClientRuntimeException.class);

        // Retry on ProcessingExceptions with a cause, unless that cause is an UnknownHostException
        retryer.retryPolicy.retryIf((result, throwable) -> {
            // A ProcessingException without a cause is not retried by this condition, and one
            // caused by UnknownHostException is left to the constructor's abort rule.
            if (throwable instanceof ProcessingException) {
                if (throwable.getCause() != null) {
                    Throwable cause = throwable.getCause();
                    return !(cause instanceof UnknownHostException);
                }
            }
            return false;
        });

        return retryer;
    }

    private boolean isExcluded(final Throwable throwable) {
        final String canonicalName = throwable.getClass().getCanonicalName();
        final String message = throwable.getMessage();

        // Both tests use matches(), so a pattern must cover the whole name or message: "timeout"
        // does not match "Read timeout", but ".*timeout" does. A null message is checked only
        // through the class name.
        final Predicate<Pattern> patternPredicate = p -> p.matcher(canonicalName).matches() || (message != null && p.matcher(message).matches());

        return exclusionsPatternsCache.stream()
                .anyMatch(patternPredicate);
    }

    private boolean isIncluded(final Throwable throwable) {
        final String canonicalName = throwable.getClass().getCanonicalName();
        final String message = throwable.getMessage();

        final Predicate<Pattern> patternPredicate = p -> p.matcher(canonicalName).matches() || (message != null && p.matcher(message).matches());

        // With no inclusion patterns added this returns false and contributes no retries.
        return inclusionsPatternsCache.stream()
                .anyMatch(patternPredicate);
    }

    /**
     * Attempt count, elapsed time and start time come from Failsafe's ExecutionContext.
     */
    private void logFailedAttempt(final Throwable t, final ExecutionContext context) {
        logger.warn("Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}",
                t, context.getExecutions(), context.getElapsedTime(), context.getStartTime());
    }

    public <T> T get(Callable<T> callable) {
        try {
            return Failsafe.with(retryPolicy)
                    .onFailedAttempt((e, t, context) -> logFailedAttempt(t, context))
                    .get(callable);
        } catch (final FailsafeException e) {
            // A ClientRuntimeException cause is rethrown unchanged so callers see the client's own
            // type. Any other cause is wrapped in RetryerRuntimeException, and without a cause the
            // FailsafeException itself propagates.
            if (e.getCause() != null) {
                if (e.getCause() instanceof ClientRuntimeException) {
                    throw (ClientRuntimeException) e.getCause();
                }

                throw new RetryerRuntimeException(e.getCause());
            }

            throw e;
        }
    }

    public void run(CheckedRunnable runnable) {
        // Unlike get, failures here are not unwrapped, so callers receive whatever Failsafe
        // throws.
        Failsafe.with(retryPolicy)
                .onFailedAttempt((e, t, context) -> logFailedAttempt(t, context))
                .run(runnable::run);
    }

    public ClientRetryer withRetryOn(Predicate<Throwable> throwablePredicate) {
        // The method reference adapts the JDK predicate to Failsafe's own functional interface.
        this.retryPolicy.retryOn(throwablePredicate::test);
        return this;
    }

    @Override
    public ClientRetryer retryOn(Class<? extends Throwable> failure) {
        this.retryPolicy.retryOn(failure);
        return this;
    }

    public ClientRetryer abortOn(Class<? extends Throwable> failure) {
        this.retryPolicy.abortOn(failure);
        return this;
    }

    public <T> ClientRetryer withRetryIf(Predicate<T> predicate) {
        // The cast selects Failsafe's result predicate, so this condition is tested against the
        // call's return value rather than a thrown failure.
        this.retryPolicy.retryIf((net.jodah.failsafe.function.Predicate<T>) predicate::test);
        return this;
    }

    /**
     * Add an individual exclusion pattern.
     *
     * @param exclusionPattern to add.
     * @return the current instance.
     */
    public ClientRetryer addExcludePattern(Pattern exclusionPattern) {
        // Applies from the next evaluated failure, since isExcluded reads this list each time.
        exclusionsPatternsCache.add(exclusionPattern);
        return this;
    }

    /**
     * Add an individual inclusion pattern.
     *
     * @param exclusionPattern to add.
     * @return the current instance.
     */
    public ClientRetryer addInclusionPattern(Pattern exclusionPattern) {
        // Applies from the next evaluated failure, since isIncluded reads this list each time.
        inclusionsPatternsCache.add(exclusionPattern);
        return this;
    }

}
