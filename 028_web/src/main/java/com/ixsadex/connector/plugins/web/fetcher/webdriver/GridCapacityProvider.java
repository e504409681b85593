package com.ixsadex.connector.plugins.web.fetcher.webdriver;

/**
 * Source of truth for the number of {@code JS} slots the grid advertises. A change in the
 * returned value triggers pool rebalancing — scale-up releases new tokens into the global
 * slots Semaphore; scale-down is drained as drivers are returned or destroyed.
 *
 * <p>The production impl queries the hub's {@code /status} endpoint.
 */
public interface GridCapacityProvider {

	/**
	 * A thrown exception fails registration with a connectivity hint. During deregistration it is
	 * only logged, and the last-known value is kept. Registration also rejects values of 0 or
	 * below.
	 */
	int currentCapacity() throws Exception;

}
