/*
 * Spaces fetches apart by keeping one DelayQueue per key. The key is the URI host when
 * fetchDelayMSPerHost is set and the empty string otherwise, so without it all fetches share one
 * queue. Each delayFetch call hands the key's queue to Utils.dequeue and then queues a new entry
 * that falls due fetchDelayMS later.
 */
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
 * Enforces a configured delay between fetches, either globally or per host.
 */
public class FetchDelay {

  private static final Logger LOG = LoggerFactory.getLogger(FetchDelay.class);

  private final CrawlPerformanceConfig config;
  private final ConcurrentMap<String, DelayQueue<DelayedFetch>> delayQueueMap = new ConcurrentHashMap<>();

  @Inject
  public FetchDelay(WebConfig config) {
    this.config = config.properties().crawlPerformanceConfig();
  }


  public void delayFetch(String id) {

    // A zero or negative delay skips all of the logic, so no queue is created.
    if(this.config.fetchDelayMS() <= 0) return;

    String host = "";
    if(this.config.fetchDelayMSPerHost()) {
      try {
        URI uri = new URI(id);
        host = uri.getHost();
      } catch (URISyntaxException e) {
        LOG.info("Failed to parse host in order to apply fetch delay logic, invalid URI: '{}'", id, e);
      }
      // URIs with no host, and ids that fail to parse, fall back to the shared empty-string key.
      if (host == null) {
        host = "";
      }
    }

    // Apply the fetch delay logic
    DelayQueue<DelayedFetch> delayQueue = delayQueueMap.get(host);
    if (null == delayQueue) {
      // The second lookup inside the lock stops two threads from each creating and seeding a queue
      // for one new host, where the later put would replace the earlier queue.
      synchronized (delayQueueMap) {
        delayQueue = delayQueueMap.get(host);
        if (null == delayQueue) {
          delayQueueMap.put(host, delayQueue = new DelayQueue<>());
          // A zero-delay seed is already due, so the first fetch for a new key finds an expired
          // element.
          delayQueue.add(new DelayedFetch(0));
        }
      }
    }

    Utils.dequeue(delayQueue);
    delayQueue.add(new DelayedFetch(this.config.fetchDelayMS()));
  }


  private static class DelayedFetch implements Delayed {

    private final long start;

    public DelayedFetch(long delay) {
      this.start = System.currentTimeMillis() + delay;
    }

    public long getDelay(TimeUnit unit) {
      return unit.convert(this.start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public int compareTo(Delayed o) {
      // Orders entries by due time; the cast holds because these queues contain only DelayedFetch
      // entries.
      return Long.compare(this.start, ((DelayedFetch) o).start);
    }
  }

}
