/*
 * Gives each calling thread its own lazily created single-thread ExecutorService and records it in
 * a map keyed by the caller's thread id, so shutdown can reach every executor. get also prunes map
 * entries whose owning thread is no longer alive, at most about once every five minutes.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.ixsadex.connector.plugins.web.util.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalExecutor {
    private volatile long lastCleanup = System.currentTimeMillis();
    private final Map<Long, ExecutorService> requestExecutors = new ConcurrentHashMap<>();
    private final ThreadLocal<ExecutorService> exec =
        ThreadLocal.withInitial(() -> {
            // Runs once per calling thread, on its first get; the put records the new executor
            // under that thread's id.
            ExecutorService e = Executors.newSingleThreadExecutor(r -> new Thread(r, "webfetcher-helper-" + Thread.currentThread().getId()));
            requestExecutors.put(Thread.currentThread().getId(), e);
            return e;
        });

    public ExecutorService get() {
        long now = System.currentTimeMillis();
        // Check for dead threads every 5 minutes
        if (now - lastCleanup > 5 * 60 * 1000) {
            cleanupDeadThreads();
            lastCleanup = now;
        }
        return exec.get();
    }

    /**
     * Shuts down every recorded executor and blocks, polling every 100 ms, until each one has
     * finished its queued tasks. Only the calling thread's thread-local entry is removed, so a
     * later get on that thread creates a fresh executor.
     */
    public void shutdown() {
        for (ExecutorService requestExecutor : requestExecutors.values()) {
            requestExecutor.shutdown();
            while (!requestExecutor.isTerminated()) {
                Utils.sleep(100);
            }
        }
        exec.remove();
    }
    
    public void cleanupDeadThreads() {
        requestExecutors.entrySet().removeIf(entry -> {
            long threadId = entry.getKey();
            ExecutorService executor = entry.getValue();
            // A thread counts as alive if its id appears among the threads returned by
            // Thread.getAllStackTraces. Otherwise its executor is shut down and its entry removed.
            boolean threadExists = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getId() == threadId);
            
            if (!threadExists) {
                if (!executor.isShutdown()) {
                    executor.shutdown();
                }
                return true;
            }
            return false;
        });
    }
}
