package com.ixsadex.connector.plugins.web;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the crawl's periodic housekeeping (such as closing expired HTTP connections) on a daemon
 * thread, so it never keeps the JVM alive; shut down when the fetcher stops.
 */
public class CrawlDaemon {

  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "web-crawl-daemon");
    thread.setDaemon(true);
    return thread;
  });

  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
    return executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
  }

  public void shutDown() {
    executor.shutdownNow();
  }
}
