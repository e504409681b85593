package com.ixsadex.connector.plugins.web.fetcher.script;

import com.ixsadex.connector.plugins.web.util.LRUCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to run functions of a JS script, caching the results per function.
 */
public class ScriptRunner {
	private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);
	private static final int DEFAULT_CACHE_SIZE = 10_000;

	// One manager is shared; an engine is built from it for each thread.
	private final ScriptEngineManager manager;
	/**
	 * Replaced by each init call, so every thread builds a fresh engine for the new script on its
	 * next use.
	 */
	private ThreadLocal<Invocable> engine;
	private boolean hasCache;
	private int cacheSize;

	/**
	 * Map<function<String>, <Map<ArgsAndReturnType<T>, T>
	 */
	private final ConcurrentMap<String, Map> cache = new ConcurrentHashMap<>();

	public ScriptRunner() {
		manager = new ScriptEngineManager();
	}

	public void init(final String jsScript) throws ScriptRunnerException {
		this.init(jsScript, DEFAULT_CACHE_SIZE);
	}

	/**
	 * Instantiate a new JS script engine with the `jsScript`
	 *
	 * @param jsScript the JS script to instantiate the engine with
	 * @param cacheSize the number of results cached per function; caching is off if not positive
	 * @throws ScriptRunnerException The JS script failed to be evaluated
	 */
	public void init(final String jsScript, final int cacheSize) throws ScriptRunnerException {

		// This call clears any entries that might exist in a cached engine.
		this.cache.clear();
		this.cacheSize = cacheSize;
		// Zero or a negative size turns result caching off.
		this.hasCache = this.cacheSize > 0;

		// Lets the lambda pass a script error back to init. Builds on other threads later also set
		// it, but only init reads it.
		final AtomicReference<ScriptException> initError = new AtomicReference<>();

		// Each thread builds its own engine lazily.
		engine = ThreadLocal.withInitial(() -> buildInvocable(jsScript, initError));

		// Build the engine for this thread now so script errors are reported here.
		engine.get(); // Initialize engine for this thread

		if (null != initError.get()) {
			throw new ScriptRunnerException("Failed to initialize the script engine", initError.get());
		}
	}

	/**
	 * Returns null when the script fails to evaluate; the error is stored in initError.
	 */
	private Invocable buildInvocable(final String jsScript, final AtomicReference<ScriptException> initError) {
		Invocable invocable = null;
		try {
			final ScriptEngine jsEngine = manager.getEngineByName("js");
			final SimpleScriptContext ctx = new SimpleScriptContext();
			// The script can log through a global named logger.
			ctx.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
			jsEngine.setContext(ctx);
			jsEngine.eval(jsScript);
			invocable = (Invocable) jsEngine;
		} catch (ScriptException e) {

			// Reported by init() through initError.
			initError.set(e);
		}
		return invocable;
	}

	public int getCacheSize() {
		// Counts functions that have a result cache, not cached results.
		return cache.size();
	}

	/**
	 * Probes by really calling the function with these args, so its side effects happen.
	 * NoSuchMethodException means absent; ScriptException means it exists but failed.
	 */
	public boolean hasFunction(final String function, final ArgsAndReturnType argsAndReturnType) {
		try {
			this.engine.get().invokeFunction(function, argsAndReturnType.getArgs());
		} catch (NoSuchMethodException e) {
			return false;
		} catch (ScriptException e) {
			// Do nothing - The function exists
		}
		return true;
	}

	public <T> T runFunction(final String function, final ArgsAndReturnType<T> argsAndReturnType)
			throws ScriptRunnerException {
		argsAndReturnType.validateArgs();
		T result = null;
		boolean cacheHit = false;

		try {
			// The key is argsAndReturnType itself, so its equals and hashCode decide hits. A
			// cached null looks like a miss, so null results are recomputed on every call.
			if (this.hasCache) {
				final Map cachedResults = this.cache.get(function);
				if (null != cachedResults) {
					final Object cachedValue = cachedResults.get(argsAndReturnType);
					if (null != cachedValue) {
						result = argsAndReturnType.getReturnType().cast(cachedValue);
						cacheHit = true;
					}
				}
			}

			if (!cacheHit) {
				result = argsAndReturnType.getReturnType().cast(
						this.engine.get().invokeFunction(function, argsAndReturnType.getArgs()));

				if (this.hasCache) {
					// The function has not seen any results yet so initialize an LRUCache for the function.
					if (!this.cache.containsKey(function)) {
						// The double check under the lock keeps two threads from each putting a
						// map and dropping the other's results.
						synchronized (this.cache) {
							if (!this.cache.containsKey(function)) {
								// Each function gets its own LRU of cacheSize entries. It is
								// synchronized because all threads share it.
								this.cache.put(function, Collections.synchronizedMap(new LRUCache<>(this.cacheSize)));
							}
						}
					}

					this.cache.get(function).put(argsAndReturnType, result);
				}
			}
		} catch (ScriptException | NoSuchMethodException e) {
			throw new ScriptRunnerException("Failed to execute script function '" + function + "()'", e);
		} catch (ClassCastException e) {
			throw new ScriptRunnerException("Illegal type returned by script function '" + function + "()', " +
					"expected " + argsAndReturnType.getReturnType().getName(), e);
		}
		return result;
	}
}
