package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Fair-share pool of {@link RemoteWebDriver} sessions against a Selenium Grid hub.
 */
@Slf4j
public class DefaultWebDriverPool implements WebDriverPool {

	public static final String HUB_URL = "http://selenium-hub:4444/wd/hub";

	private final WebDriverFactory webDriverFactory;
	private final GridCapacityProvider capacityProvider;
	private final PoolSettings settings;

	// Created on the first datasource registration, sized from the grid
	// capacity; null until then.
	private Semaphore globalSlots;

	/**
	 * Written only inside the pool monitor; volatile so currentCapacity() can read it without
	 * taking the lock.
	 */
	private volatile int currentCapacity;
	/**
	 * Pending scale-down debt. Each unit makes one returned or destroyed driver drop its permit
	 * instead of releasing it or going back to the idle queue. The value never goes below zero.
	 */
	private final AtomicInteger slotsToDrain = new AtomicInteger();

	private final Map<String, Lane> lanes = new ConcurrentHashMap<>();
	/**
	 * Every driver created by createDriver, until quitQuietly removes it. onShutdown quits
	 * whatever is still here, borrowed or idle.
	 */
	private final Set<RemoteWebDriver> live = ConcurrentHashMap.newKeySet();

	private final ScheduledExecutorService sweepExec;
	private final ThreadPoolExecutor timeoutExec;

	public static DefaultWebDriverPool createDefault() {
		return new DefaultWebDriverPool(
				new RemoteWebDriverFactory(HUB_URL),
				new HubStatusCapacityProvider(HUB_URL),
				PoolSettings.defaults());
	}

	public DefaultWebDriverPool(
			WebDriverFactory webDriverFactory,
			GridCapacityProvider capacityProvider,
			PoolSettings settings) {
		this.webDriverFactory = webDriverFactory;
		this.capacityProvider = capacityProvider;
		this.settings = settings;

		// Each create and quit runs on its own worker, so the caller can bound its wait with
		// Future.get. Daemon threads, so they never keep the JVM alive.
		this.timeoutExec = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "web-driver-pool-timeout");
			t.setDaemon(true);
			return t;
		});
		// Reap idle workers after 30 seconds.
		this.timeoutExec.setKeepAliveTime(30, TimeUnit.SECONDS);

		this.sweepExec = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "web-driver-pool-sweep");
			t.setDaemon(true);
			return t;
		});
		// The first run waits idleTtlMs, because before then no entry can be older than the TTL.
		if (settings.startSweepDaemon()) {
			sweepExec.scheduleAtFixedRate(this::safeSweepIdle,
					settings.idleTtlMs(),
					settings.sweepIntervalMs(),
					TimeUnit.MILLISECONDS);
		}

		if (settings.registerShutdownHook()) {
			Runtime.getRuntime().addShutdownHook(new Thread(this::onShutdown, "web-driver-pool-shutdown"));
		}
	}

	// ---------------------------------------------------------------------
	// borrow / return / destroy
	// ---------------------------------------------------------------------

	@Override
	public PoolableWebDriver borrowDriver(String dsId, WebConfig config) {
		// Looked up outside the monitor. registerDatasource re-checks under the lock, so
		// concurrent first borrows register the lane only once.
		Lane lane = lanes.get(dsId);
		if (lane == null) {
			registerDatasource(dsId, config);
			lane = lanes.get(dsId);
		}

		// Idle hit short-circuits before any globalSlots acquisition: reusing a
		// warm driver doesn't touch the grid pool.
		synchronized (this) {
			// Idle drivers stay counted in activeCount and keep their global permit, so reuse
			// needs no new permit.
			Lane.IdleEntry entry = lane.idleQueue.pollFirst();
			if (entry != null) {
				return entry.driver();
			}
		}

		// Only a cold path (no idle driver) consumes a global slot. The permit is
		// held across createDriver so a creation failure rolls it back cleanly.
		try {
			// Fair semaphore: blocked borrowers get permits in arrival order. Waits without a
			// timeout.
			globalSlots.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WebConnectorException("Interrupted while waiting for a WebDriver slot", e);
		}
		synchronized (this) {
			// Counted before creation, so fairShare checks see the pending driver. Both catches
			// below undo this and the permit.
			lane.activeCount++;
		}
		try {
			return createDriver(lane);
		} catch (TimeoutException e) {
			// Only the timeout catch gets the grid-sizing message — other
			// exceptions (DNS, auth, cert) shouldn't assume the grid is at fault.
			synchronized (this) {
				lane.activeCount--;
			}
			globalSlots.release();
			String hint = "Selenium Grid did not provide a session within " + settings.createTimeoutSec()
					+ "s — check connector-plugin-service → selenium-hub connectivity"
					+ " and seleniumNodeChromeDeployment sizing.";
			log.warn(hint);
			throw new WebDriverException(hint, e);
		} catch (Exception e) {
			synchronized (this) {
				lane.activeCount--;
			}
			globalSlots.release();
			throw new WebConnectorException("Failed to create WebDriver", e);
		}
	}

	@Override
	public void returnDriver(String dsId, PoolableWebDriver driver) {
		if (driver == null) {
			return;
		}
		Lane lane = lanes.get(dsId);
		if (lane == null) {
			// Lane was deregistered while the caller held the driver. Quit
			// and release the slot so neither capacity nor count leaks.
			quitQuietly(driver.getWebDriver(), settings.defaultQuitTimeoutMs());
			// The lane is gone, so there is no activeCount to adjust. Only the permit is handed
			// back.
			globalSlots.release();
			return;
		}

		// Absorb pending scale-down debt ahead of offering the driver to the idle
		// queue — keeps capacity convergent across concurrent crawls.
		if (drainOneSlot()) {
			synchronized (this) {
				lane.activeCount--;
			}
			quitQuietly(driver.getWebDriver(), quitTimeoutMs(lane.config));
			return;
		}

		boolean releaseSlot;
		synchronized (this) {
			// Keep the driver warm if the lane is within its fair share or nobody waits for a
			// permit. Otherwise quit it and pass its permit on. Example: capacity 10 and 3 lanes
			// gives a share of 3. A lane at 4 with a waiting borrower gives up the driver.
			if (lane.activeCount <= fairShareLocked() || !globalSlots.hasQueuedThreads()) {
				lane.idleQueue.offerLast(new Lane.IdleEntry(driver, System.currentTimeMillis()));
				return;
			}
			lane.activeCount--;
			releaseSlot = true;
		}
		quitQuietly(driver.getWebDriver(), quitTimeoutMs(lane.config));
		if (releaseSlot) {
			globalSlots.release();
		}
	}

	@Override
	public void destroyDriver(String dsId, PoolableWebDriver driver) {
		if (driver == null) {
			return;
		}
		Lane lane = lanes.get(dsId);
		// An unknown lane still gets its permit back below, and uses the default quit timeout.
		long quitTimeout = settings.defaultQuitTimeoutMs();
		if (lane != null) {
			synchronized (this) {
				lane.activeCount--;
			}
			quitTimeout = quitTimeoutMs(lane.config);
		}
		quitQuietly(driver.getWebDriver(), quitTimeout);

		// Honour scale-down debt by dropping this slot instead of releasing it —
		// otherwise returns-in-flight would undo the shrink.
		if (drainOneSlot()) {
			return;
		}
		globalSlots.release();
	}

	@Override
	public void deregisterDatasource(String dsId) {
		// Quit the selenium sessions outside the pool monitor, same reason as
		// registerDatasource.
		List<DriverWithTimeout> toQuit = new ArrayList<>();
		int slotsToReleaseGlobal = 0;
		synchronized (this) {
			Lane lane = lanes.remove(dsId);
			if (lane == null) {
				return; // idempotent
			}

			long quitMs = quitTimeoutMs(lane.config);

			// Refresh grid capacity so a hub scale-up since the last check is
			// visible to the remaining lanes on their next returnDriver.
			int oldCapacity = currentCapacity;
			try {
				int newCapacity = capacityProvider.currentCapacity();
				applyCapacityChange(oldCapacity, newCapacity);
				currentCapacity = newCapacity;
			} catch (Exception e) {
				log.warn("currentCapacity() failed during deregisterDatasource(dsId={});"
						+ " using last-known capacity={}", dsId, oldCapacity, e);
			}

			// Drain idle slots belonging to the departing lane. They were already
			// using global permits, so releasing them makes the new fair-share
			// budget available without touching any other lane.
			Lane.IdleEntry entry;
			// Only idle drivers are drained here. Borrowed ones come back through returnDriver's
			// missing-lane branch, which quits them and releases their permits.
			while ((entry = lane.idleQueue.pollFirst()) != null) {
				toQuit.add(new DriverWithTimeout(entry.driver().getWebDriver(), quitMs));
				lane.activeCount--;
				slotsToReleaseGlobal++;
			}

			// No explicit re-entitlement step is needed here: remaining lanes re-check
			// their fair share on every returnDriver.
			log.info("JS lane deregistered: datasourceId={}, gridCapacity={},"
							+ " jsActiveDatasources={}",
					dsId, currentCapacity, lanes.size());
		}

		// Selenium session release happens outside the monitor — same rationale
		// as registerDatasource.
		for (DriverWithTimeout d : toQuit) {
			quitQuietly(d.driver(), d.timeoutMs());
		}
		for (int i = 0; i < slotsToReleaseGlobal; i++) {
			globalSlots.release();
		}
	}

	public void sweepIdleNow() {
		safeSweepIdle();
	}

	public int activeJsLaneCount() {
		return lanes.size();
	}

	public int availableSlots() {
		// Local copy, because the field is assigned under the monitor. Reports 0 before the first
		// registration.
		Semaphore s = globalSlots;
		return s == null ? 0 : s.availablePermits();
	}

	public int currentCapacity() {
		return currentCapacity;
	}

	public void shutdown() {
		onShutdown();
	}

	/** Carrier so we can quit idle drivers outside the monitor with per-config timeouts. */
	private static final class DriverWithTimeout {

		private final RemoteWebDriver driver;
		private final long timeoutMs;

		DriverWithTimeout(RemoteWebDriver driver, long timeoutMs) {
			this.driver = driver;
			this.timeoutMs = timeoutMs;
		}

		RemoteWebDriver driver() {
			return driver;
		}

		long timeoutMs() {
			return timeoutMs;
		}
	}

	// ---------------------------------------------------------------------
	// internals
	// ---------------------------------------------------------------------

	private void registerDatasource(String dsId, WebConfig config) {
		// Collect the set of drivers to quit (if we're shrinking fair-share) inside
		// the monitor, then quit them afterwards. Without this, a slow
		// driver.quit() on a shrinking lane would block every caller that needs
		// pool state — new registrations, returns, borrows — for up to the full
		// quit-timeout window.
		List<DriverWithTimeout> toQuit = new ArrayList<>();
		int slotsToReleaseGlobal = 0;
		synchronized (this) {
			// Re-checked under the lock, because the caller's lookup was unlocked.
			if (lanes.containsKey(dsId)) {
				return;
			}
			int oldCapacity = currentCapacity;
			int newCapacity;
			try {
				newCapacity = capacityProvider.currentCapacity();
			} catch (Exception e) {
				// Surface a "check connectivity" hint like the createDriver
				// timeout path — both point at reaching the grid from this pod.
				throw new WebConnectorException(
						"Failed to reach Selenium Grid while registering datasource " + dsId
								+ " — check connector-plugin-service → selenium-hub connectivity"
								+ " and seleniumDeployment.replicas", e);
			}
			// A non-positive capacity rejects the registration before any state changes, so the
			// lane is not added.
			if (newCapacity <= 0) {
				throw new WebConnectorException(
						"Selenium Grid reported 0 capacity — check seleniumNodeChromeDeployment.replicas and NODE_MAX_SESSION");
			}
			if (globalSlots == null) {
				// The first registration sizes the semaphore directly. The old capacity, still 0,
				// is not applied as a delta.
				globalSlots = new Semaphore(newCapacity, true);
			} else {
				applyCapacityChange(oldCapacity, newCapacity);
			}
			currentCapacity = newCapacity;
			lanes.put(dsId, new Lane(dsId, config));
			// Computed after the put, so the new lane counts. Example: capacity 12 goes from 2
			// lanes (6 each) to 3 lanes (4 each).
			int newFairShare = fairShareLocked();

			// Trim idle drivers from every other lane that is over the new fair
			// share. The newly-added lane is skipped — it starts at 0 and grows
			// naturally.
			for (Lane existing : lanes.values()) {
				if (existing.dsId.equals(dsId)) {
					continue;
				}
				long existingQuitMs = quitTimeoutMs(existing.config);
				// Only idle drivers can be trimmed. Borrowed ones keep the lane over its share
				// until they are returned.
				while (existing.activeCount > newFairShare) {
					Lane.IdleEntry entry = existing.idleQueue.pollFirst();
					if (entry == null) {
						break;
					}
					existing.activeCount--;
					toQuit.add(new DriverWithTimeout(entry.driver().getWebDriver(), existingQuitMs));
					slotsToReleaseGlobal++;
				}
				// Any residual over-share is handled naturally by future returns.
			}
			log.info("JS lane registered: datasourceId={}, fairShare={}, gridCapacity={},"
							+ " jsActiveDatasources={}",
					dsId, newFairShare, currentCapacity, lanes.size());
		}

		// Quit drivers belonging to shrinking lanes outside the monitor, each
		// bounded by its lane's own configured quit timeout.
		for (DriverWithTimeout d : toQuit) {
			quitQuietly(d.driver(), d.timeoutMs());
		}
		// Release the freed slots outside the monitor too — any borrowDriver
		// blocked on globalSlots can then proceed.
		for (int i = 0; i < slotsToReleaseGlobal; i++) {
			globalSlots.release();
		}
	}

	/**
	 * Applies a grid-capacity change to the global-slots semaphore. Must be called
	 * within the pool monitor. Grows by releasing the delta; shrinks by banking the
	 * delta in {@link #slotsToDrain} for {@link #returnDriver} to absorb.
	 */
	private void applyCapacityChange(int oldCapacity, int newCapacity) {
		if (newCapacity > oldCapacity) {
			int delta = newCapacity - oldCapacity;
			// Growth takes effect at once. Shrinking cannot take permits back from holders, so it
			// is banked as debt instead.
			globalSlots.release(delta);
			log.info("Grid capacity scaled up: {} → {} (+{} slots)", oldCapacity, newCapacity, delta);
		} else if (newCapacity < oldCapacity) {
			int delta = oldCapacity - newCapacity;
			slotsToDrain.addAndGet(delta);
			log.warn("Grid capacity scaled down: {} → {}. Draining {} slots on next returns.",
					oldCapacity, newCapacity, delta);
		}
	}

	private int fairShareLocked() {
		int laneCount = lanes.size();
		if (laneCount == 0) {
			// With no lanes, the whole capacity is the share. The minimum of 1 keeps a lane usable
			// when lanes outnumber slots.
			return Math.max(1, currentCapacity);
		}
		// Integer division floors the result. Example: capacity 5 and 3 lanes gives 1, so shares
		// may sum to less than capacity.
		return Math.max(1, currentCapacity / laneCount);
	}

	/** Consumes one pending scale-down slot if present; returns true if the caller should drop the slot. */
	private boolean drainOneSlot() {
		// Atomic, so destroyDriver can call it outside the monitor. Returns true only when there
		// was debt to consume.
		return slotsToDrain.getAndUpdate(v -> Math.max(0, v - 1)) > 0;
	}

	private PoolableWebDriver createDriver(Lane lane) throws Exception {
		DesiredCapabilities capabilities = createCapabilities(lane.config);
		// Claimed by whichever side finishes first: the worker once created, or the caller on timeout.
		AtomicBoolean settled = new AtomicBoolean();
		Future<RemoteWebDriver> future = timeoutExec.submit(() -> {
			RemoteWebDriver created = webDriverFactory.create(capabilities);
			if (!settled.compareAndSet(false, true)) {
				// The caller already gave up on this session, so nobody will use it.
				quitQuietly(created, quitTimeoutMs(lane.config));
			}
			return created;
		});
		RemoteWebDriver driver;
		try {
			driver = future.get(settings.createTimeoutSec(), TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			if (settled.compareAndSet(false, true)) {
				// Interrupts the creating worker so it stops waiting.
				future.cancel(true);
				throw e;
			}
			// The session was created just as the wait ran out; it is about to be returned.
			driver = future.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Unwraps the cause so borrowDriver's catches see the factory's own exception. A
			// TimeoutException thrown by the factory also takes the grid-sizing branch. Errors are
			// wrapped.
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw new WebConnectorException("Failed to create WebDriver", cause);
		}
		// Tracked before configuring, so shutdown can still quit it.
		live.add(driver);
		try {
			configureWebDriver(driver, lane.config);
		} catch (RuntimeException e) {
			quitQuietly(driver, quitTimeoutMs(lane.config));
			throw e;
		}
		log.debug("Created WebDriver session={} for dsId={}", driver.getSessionId(), lane.dsId);
		return new PoolableWebDriver(driver);
	}

	private void safeSweepIdle() {
		try {
			sweepIdle();
		} catch (Throwable t) {
			log.error("sweepIdle threw; will retry next tick", t);
		}
	}

	private void sweepIdle() {
		long now = System.currentTimeMillis();
		// Collect expired drivers inside the monitor, but release them from the
		// selenium grid only after dropping the monitor so slow driver.quit()
		// calls on one lane can't stall registerDatasource/deregisterDatasource/
		// returnDriver for any other lane.
		List<DriverWithTimeout> toQuit = new ArrayList<>();
		// Each reaped driver represents a slot granted from the global budget.
		// Collect the count so we can return those slots outside the monitor —
		// without this the pool would leak capacity every sweep.
		int slotsToReleaseGlobal = 0;
		synchronized (this) {
			for (Lane lane : lanes.values()) {
				long quitMs = quitTimeoutMs(lane.config);
				Lane.IdleEntry head;
				// Stops at the first non-expired head. This works because entries join at the tail
				// with non-decreasing timestamps, so the oldest is always first.
				while ((head = lane.idleQueue.peekFirst()) != null
						&& (now - head.idleSinceMs()) > settings.idleTtlMs()) {
					lane.idleQueue.pollFirst();
					lane.activeCount--;
					toQuit.add(new DriverWithTimeout(head.driver().getWebDriver(), quitMs));
					slotsToReleaseGlobal++;
				}
			}
		}
		if (!toQuit.isEmpty()) {
			log.debug("Evicted {} idle driver(s) across {} lane(s)", toQuit.size(), lanes.size());
		}
		for (DriverWithTimeout d : toQuit) {
			quitQuietly(d.driver(), d.timeoutMs());
		}
		for (int i = 0; i < slotsToReleaseGlobal; i++) {
			globalSlots.release();
		}
	}

	private void quitQuietly(RemoteWebDriver driver, long timeoutMs) {
		if (driver == null) {
			return;
		}
		try {
			// On timeout the quit task is abandoned, not cancelled, and may still finish on its
			// worker.
			timeoutExec.submit(() -> {
				driver.quit();
				return null;
			}).get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			log.warn("driver.quit() exceeded {}ms; abandoning. Hub will reap via SE_SESSION_TIMEOUT. session={}",
					timeoutMs, sessionIdOf(driver));
		} catch (Exception e) {
			log.warn("driver.quit() threw; abandoning. session={}", sessionIdOf(driver), e);
		} finally {
			// Untracked whatever the outcome, so shutdown never retries a driver.
			live.remove(driver);
		}
	}

	private static String sessionIdOf(RemoteWebDriver driver) {
		try {
			return driver.getSessionId() == null ? "unknown" : driver.getSessionId().toString();
		} catch (Exception e) {
			return "unknown";
		}
	}

	private void onShutdown() {
		// One budget is shared by all drivers. Each quit gets min(remaining,
		// defaultQuitTimeoutMs). Example: budget 10000 and default 4000 gives 4000, 4000, then
		// 2000. Drivers after the deadline are only counted.
		long deadline = System.currentTimeMillis() + settings.shutdownBudgetMs();
		int abandoned = 0;
		// Weakly consistent iterator, so quitQuietly removing entries during the loop does not
		// throw.
		for (RemoteWebDriver d : live) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				abandoned++;
				continue;
			}
			quitQuietly(d, Math.min(remaining, settings.defaultQuitTimeoutMs()));
		}
		if (abandoned > 0) {
			log.warn("Shutdown hook {}ms budget exceeded — abandoned {} driver(s)."
							+ " Hub will reap via SE_SESSION_TIMEOUT.",
					settings.shutdownBudgetMs(), abandoned);
		}
		live.clear();
		sweepExec.shutdownNow();
		timeoutExec.shutdownNow();
	}

	/**
	 * Creates the capabilities for a single JS crawl session, including the
	 * per-crawl proxy and ChromeOptions tuning. Called by
	 * {@link #createDriver(Lane)}.
	 */
	public DesiredCapabilities createCapabilities(WebConfig config) {
		ChromeOptions options = getChromeOptions(config);

		DesiredCapabilities capabilities = new DesiredCapabilities();
		capabilities.setBrowserName("chrome");
		capabilities.setCapability(ChromeOptions.CAPABILITY, options);

		String proxyString = config.properties().crawlAuthenticationConfig().proxy();
		// A null or blank proxy sets no proxy capability. Otherwise one value serves both HTTP and
		// SSL.
		if (!StringUtils.isBlank(proxyString)) {
			Proxy proxy = new Proxy();
			proxy.setHttpProxy(proxyString);
			proxy.setSslProxy(proxyString);
			capabilities.setCapability(CapabilityType.PROXY, proxy);
		}

		return capabilities;
	}

	protected void configureWebDriver(RemoteWebDriver driver, WebConfig config) {
		int scriptTimeout = config.properties().javascriptEvaluationConfig().jsScriptTimeout();
		int implicitWait = config.properties().javascriptEvaluationConfig().jsImplicitWaitTimeout();

		// "Infinite timeout" is mapped to a 24-hour page-load cap.
		boolean infiniteTimeout = config.properties().crawlPerformanceConfig().infiniteTimeout();
		// Example: 24 hours is 86400000 ms.
		long pageLoadTimeoutMs = infiniteTimeout
				? Duration.ofHours(24).toMillis()
				: config.properties().crawlPerformanceConfig().timeoutMS();

		// pageLoadTimeout caps driver.get(), scriptTimeout bounds executed scripts,
		// implicitWait applies to findElement* lookups.
		driver.manage().timeouts()
				.pageLoadTimeout(Duration.ofMillis(pageLoadTimeoutMs))
				.scriptTimeout(Duration.ofMillis(scriptTimeout))
				.implicitlyWait(Duration.ofMillis(implicitWait));

		log.debug("Configured WebDriver timeouts — pageLoad={}ms (infinite={}), script={}ms, implicit={}ms",
				pageLoadTimeoutMs, infiniteTimeout, scriptTimeout, implicitWait);
	}

	protected ChromeOptions getChromeOptions(WebConfig config) {
		ChromeOptions options = new ChromeOptions();

		if (BooleanUtils.isTrue(config.properties().javascriptEvaluationConfig().headlessBrowser())) {
			options.addArguments("--headless=new");
		}

		int deviceScreenFactor = config.properties().javascriptEvaluationConfig().deviceScreenFactor();
		if (deviceScreenFactor > 0) {
			options.addArguments("--force-device-scale-factor=" + deviceScreenFactor);
		}

		int viewportWidth = config.properties().javascriptEvaluationConfig().viewportWidth();


		int viewportHeight = config.properties().javascriptEvaluationConfig().viewportHeight();
		if (viewportWidth > 0 && viewportHeight > 0) {
			options.addArguments("--window-size=" + viewportWidth + "," + viewportHeight);
		}

		// Stability flags.
		options.addArguments("--disable-gpu");
		options.addArguments("--no-sandbox");
		options.addArguments("--disable-dev-shm-usage");
		options.addArguments("--disable-extensions");
		options.addArguments("--disable-popup-blocking");
		options.addArguments("--disable-infobars");
		options.addArguments("--dns-prefetch-disable");
		options.addArguments("--disable-features=NetworkService");

		options.setExperimentalOption("w3c", true);

		String chromeExtraCommandLineArgs = config.properties().javascriptEvaluationConfig().chromeExtraCommandLineArgs();
		if (chromeExtraCommandLineArgs != null) {
			// split on 1+ whitespace
			for (String extraCommandLineArg : chromeExtraCommandLineArgs.split("\\s+")) {
				if (!extraCommandLineArg.trim().isEmpty()) {
					options.addArguments(extraCommandLineArg);
				}
			}
		}

		return options;
	}

	private long quitTimeoutMs(WebConfig config) {
		Integer v = config.properties().javascriptEvaluationConfig().quitTimeoutMs();
		// A null per-config value falls back to the pool default.
		return v != null ? v.intValue() : settings.defaultQuitTimeoutMs();
	}

}
