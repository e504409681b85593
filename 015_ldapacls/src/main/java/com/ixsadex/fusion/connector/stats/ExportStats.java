package com.ixsadex.fusion.connector.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named counters of an export (failed attempts, rate limit errors, objects indexed...), safe to
 * count from several threads.
 */
public class ExportStats {

  private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

  /**
   * Adds one to the named counter and returns its new value.
   */
  public long inc(String name) {
    return counters.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
  }
}
