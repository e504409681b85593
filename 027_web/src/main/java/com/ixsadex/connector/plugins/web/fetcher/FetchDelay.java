package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.CrawlPerformanceConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delay fetch requests:
 * - A single crawler fetch queue can have concurrent workers
 * - If fetch delay is set, subsequent calls to fetch will be delayed/throttled
 * - If fetch delay per host is set, subsequent calls to fetch for the same host will be delayed/throttled.
 *   In this case the host name is extracted from the URL of this fetch request.
 */
public class FetchDelay {
    private static final Logger LOG = LoggerFactory.getLogger(FetchDelay.class);
    private final CrawlPerformanceConfig config;
    private final ConcurrentMap<String, DelayQueue<DelayedFetch>> delayQueueMap = new ConcurrentHashMap<>();

    @Inject
    public FetchDelay(WebConfig config) {
        this.config = config.properties().crawlPerformanceConfig();
    }

    /**
     * Each call appends an entry that becomes due fetchDelayMS from now. The next call for the
     * same key therefore finds a pending entry in that key's queue.
     */
    public void delayFetch(String id) {
        // Nothing to do when no fetch delay is configured...
        if (config.fetchDelayMS() <= 0) {
            return;
        }

        // Extract the host name from the URL and use it as key, otherwise use a single shared key to group the requests
        String host = "";
        if (config.fetchDelayMSPerHost()) {
            try {
                URI uri = new URI(id);
                if (uri.getHost() != null) {
                    host = uri.getHost();
                }
            } catch (URISyntaxException e) {
                LOG.info("Failed to parse host in order to apply fetch delay logic, invalid URI: '{}'", id, e);
            }
        }

        // Most common: a queue/host already exists
        DelayQueue<DelayedFetch> delayQueue = delayQueueMap.get(host);

        // Otherwise first create a queue with an immediate entry and add it to the map
        if (null == delayQueue) {
            // The second lookup under the lock ensures only one queue is ever put per key. Without
            // it, two threads could each create a queue and one queue's entries would be lost.
            synchronized (delayQueueMap) {
                delayQueue = delayQueueMap.get(host);
                if (null == delayQueue) {
                    delayQueue = new DelayQueue<>();
                    delayQueueMap.put(host, delayQueue);
                    // The seed entry has zero delay, so the first fetch for a new key has an entry
                    // that is already due.
                    delayQueue.add(new DelayedFetch(0L));
                }
            }
        }

        // Clean up old entries
        Utils.dequeue(delayQueue);

        // Add a new delay event to the queue and continue
        delayQueue.add(new DelayedFetch(config.fetchDelayMS()));
    }

    private static class DelayedFetch implements Delayed {
        private final long start;

        public DelayedFetch(long delay) {
            // This is the absolute due time in milliseconds. getDelay turns it into the time
            // remaining, which goes negative once the due time has passed.
            start = System.currentTimeMillis() + delay;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Ordering by due time keeps the earliest-expiring entry at the head of the
            // DelayQueue.
            return Long.compare(start, ((DelayedFetch) o).start);
        }
    }
}
