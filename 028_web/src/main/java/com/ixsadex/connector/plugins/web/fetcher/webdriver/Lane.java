package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-datasource bookkeeping for the pool. One instance per registered JS crawl.
 *
 * <p>Access is guarded by the owning pool's monitor (intrinsic lock on the pool
 * instance). Any code path that touches {@link #idleQueue} or {@link #activeCount}
 * must synchronize on the pool. The pool's {@code lanes} map itself is a
 * {@link java.util.concurrent.ConcurrentHashMap} so {@code get}/{@code put}/
 * {@code remove} remain safe outside the monitor — but the <em>contents</em>
 * of a Lane (idleQueue, activeCount) are only safe within {@code synchronized}.
 *
 * <p>The {@link ArrayDeque} lets a single lane pool many warm Chrome sessions
 * when its share of the grid allows it.
 */
final class Lane {

	final String dsId;
	final WebConfig config;
	/**
	 * FIFO: offered at the tail, polled and swept from the head, so the head is always the oldest
	 * idle entry.
	 */
	final Deque<IdleEntry> idleQueue = new ArrayDeque<>();
	/**
	 * Counts borrowed plus idle drivers of this lane, each holding one global permit. It can
	 * exceed the fair share until returns or sweeps bring it down.
	 */
	int activeCount;

	Lane(String dsId, WebConfig config) {
		this.dsId = dsId;
		this.config = config;
	}

	/**
	 * One pooled driver plus the timestamp it became idle. The timestamp lets
	 * {@link DefaultWebDriverPool#sweepIdle} evict entries that have been idle
	 * longer than the configured TTL.
	 */
	static final class IdleEntry {

		private final PoolableWebDriver driver;
		/**
		 * Wall-clock millis, compared against System.currentTimeMillis() in the sweep.
		 */
		private final long idleSinceMs;

		IdleEntry(PoolableWebDriver driver, long idleSinceMs) {
			this.driver = driver;
			this.idleSinceMs = idleSinceMs;
		}

		/** The pooled connector-owned wrapper. */
		PoolableWebDriver driver() {
			return driver;
		}

		/** Wall-clock millis when this entry was added to the idle queue. */
		long idleSinceMs() {
			return idleSinceMs;
		}
	}
}
