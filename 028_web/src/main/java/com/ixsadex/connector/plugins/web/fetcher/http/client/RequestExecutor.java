package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Application-scoped work pool that executes downloads in the {@link org.apache.http.client.HttpClient} non-blocking 
 * way.
 * TODO: Support timeouts for tasks submitted in this executor, to prevent worker threads from getting stuck.
 * TODO: Add stats tracking for this executor.
 */
@Slf4j
public class RequestExecutor {
    /**
     * Static so thread names stay unique across every instance in the JVM.
     */
    private final static AtomicInteger threadCounter = new AtomicInteger(0);
    private final ExecutorService sharedExecutor;

    @Inject
    public RequestExecutor(WebConfig config) {
        logger.info("Creating Request Executor");
        final int fetchThreads = config.coreProperties().fetchSettings().numFetchThreads();
        // numFetchThreads must be positive; the fixed pool rejects zero or negative sizes with
        // IllegalArgumentException.
        sharedExecutor = Executors.newFixedThreadPool(fetchThreads, r -> {
            Thread t = new Thread(r, "webfetcher-helper-" + threadCounter.getAndIncrement());
            t.setDaemon(true); // Allows JVM to exit if only these remain
            return t;
       });

    }

    public java.util.concurrent.ExecutorService get() {
        if (sharedExecutor.isShutdown()) {
            throw new IllegalStateException("RequestExecutor has been shut down");
        }

        return sharedExecutor;
    }

    public void shutdown() {
        // A second shutdown call throws rather than being ignored.
        if (sharedExecutor.isShutdown()) {
            throw new IllegalStateException("RequestExecutor has been shut down");
        }

        sharedExecutor.shutdown();
        try {
            // Wait a bit for existing tasks to complete
            if (!sharedExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                // Interrupts tasks still running after the five-second grace period.
                sharedExecutor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            sharedExecutor.shutdownNow();
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
