/*
 * Runs blocking calls under a Failsafe retry policy that is assembled from a RetryConfig, logs
 * each failed attempt and turns failures into client exceptions. The Builder collects exception
 * classes and regex patterns that decide whether a failure is retried or aborts the run. build()
 * reads the retry properties, adds the configured error exclusions as exclude patterns and creates
 * the policy. Callers take a Builder from builder(), register rules, call build(), then pass each
 * operation to get().
 */
package com.ixsadex.connector.components.httpclient.javaclient;

import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.exceptions.ClientRuntimeException;
import com.ixsadex.connector.components.httpclient.exceptions.RequestInterruptedException;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingClientRetryer {
    private static final Logger logger = LoggerFactory.getLogger(BlockingClientRetryer.class);
    private final RetryPolicy retryPolicy;

    private BlockingClientRetryer(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * Exceptions are unwrapped in this order. A FailsafeException whose cause is a ClientException
     * rethrows that cause unchanged; any other cause is wrapped with ClientException.create.
     * RequestInterruptedException and ClientRuntimeException pass through as they are. Any other
     * RuntimeException becomes a ClientRuntimeException.
     */
    public <T> T get(Callable<T> callable) throws ClientException {
        try {
            return Failsafe
                .with(retryPolicy)
                .onFailedAttempt((result, failure, context) -> logFailedAttempt(failure, context))
                .get(callable);
        } catch (FailsafeException e) {
            Throwable cause = e.getCause();

            if (cause instanceof ClientException) {
                throw (ClientException) cause;
            }

            throw ClientException.create(e.getMessage(), cause);
        } catch (RequestInterruptedException | ClientRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ClientRuntimeException(e);
        }
    }

    /**
     * Runs after every failed attempt, including the final one, and records the execution count,
     * elapsed time and start time at warn level.
     */
    private void logFailedAttempt(Throwable t, ExecutionContext context) {
        logger.warn("Failed attempt logged. Failure={}, ExecutionCount={}, Time={}, StartTime={}", t,
            context.getExecutions(), context.getElapsedTime(), context.getStartTime());
    }

    public static Builder builder(RetryConfig retryConfig) {
        return new Builder(retryConfig);
    }

    public static class Builder {

        private final RetryConfig retryConfig;
        /**
         * Class-based rules are held here and only applied in build(), after the pattern rules.
         */
        private final List<Class<? extends Throwable>> retryOn = new ArrayList<>();
        private final List<Class<? extends Throwable>> abortOn = new ArrayList<>();
        private final List<Pattern> excludePatterns = new ArrayList<>();
        private final List<Pattern> includePatterns = new ArrayList<>();

        public Builder(RetryConfig retryConfig) {
            this.retryConfig = retryConfig;
        }

        public Builder withRetryOn(Class<? extends Throwable> clazz) {
            retryOn.add(clazz);
            return this;
        }

        public Builder withAbortOn(Class<? extends Throwable> clazz) {
            abortOn.add(clazz);
            return this;
        }

        public Builder withExclude(Pattern excludePattern) {
            excludePatterns.add(excludePattern);
            return this;
        }

        public Builder withInclude(Pattern excludePattern) {
            includePatterns.add(excludePattern);
            return this;
        }

        /**
         * Uses matches(), so a pattern has to cover the whole canonical class name or the whole
         * message. For example, ".*Timeout.*" matches the message "Read Timeout", but "Timeout"
         * alone does not. A null message is tested against the class name only. An empty pattern
         * list matches nothing.
         */
        private boolean isIncluded(Throwable throwable, List<Pattern> includePatterns) {
            var canonicalName = throwable.getClass().getCanonicalName();
            var message = throwable.getMessage();

            Predicate<Pattern> patternPredicate = p -> p.matcher(canonicalName).matches()
                || (message != null && p.matcher(message).matches());
            return includePatterns.stream().anyMatch(patternPredicate);
        }

        /**
         * Applies the same whole-string matching as isIncluded, but the result makes the policy
         * abort instead of retry.
         */
        private boolean isExcluded(Throwable throwable, List<Pattern> excludePatterns) {
            var canonicalName = throwable.getClass().getCanonicalName();
            var message = throwable.getMessage();

            Predicate<Pattern> patternPredicate = p -> p.matcher(canonicalName).matches()
                || (message != null && p.matcher(message).matches());
            return excludePatterns.stream().anyMatch(patternPredicate);
        }

        public BlockingClientRetryer build() {
            var properties = retryConfig.fetchRetryProperties();

            // Each exclusion string is compiled here, so an invalid regex makes build() throw. The
            // patterns are added to the builder's own list, so they stay there after build()
            // returns.
            if (properties.errorExclusions() != null && !properties.errorExclusions().isEmpty()) {
                properties.errorExclusions().forEach(p -> withExclude(Pattern.compile(p)));
            }

            // The wait starts at delayMs and is multiplied by delayFactor after each retry, up to
            // maxDelayTimeMs. With 100 ms, factor 2 and a 1000 ms cap, the waits are 100, 200,
            // 400, 800, then 1000 ms. Both maxRetries and the total maxTimeLimitMs limit the run.
            RetryPolicy retryPolicy = new RetryPolicy()
                .withBackoff(properties.delayMs(), properties.maxDelayTimeMs(), TimeUnit.MILLISECONDS,
                    properties.delayFactor())
                .withMaxRetries(properties.maxRetries())
                .withMaxDuration(properties.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
                .abortOn(throwable -> isExcluded(throwable, excludePatterns))
                .abortOn(UnknownHostException.class)
                .retryOn(throwable -> isIncluded(throwable, includePatterns));

            // Registered classes are added after the built-in pattern and UnknownHostException
            // conditions, in the order they were registered.
            abortOn.forEach(retryPolicy::abortOn);
            retryOn.forEach(retryPolicy::retryOn);

            return new BlockingClientRetryer(retryPolicy);
        }
    }
}
