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
 * Class that manages running JavaScript functions.
 */
public class ScriptRunner {

    private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);

    /**
     * Default maximum cache size.
     */
    private static final int DEFAULT_CACHE_SIZE = 10000;

    private final ScriptEngineManager manager;

    /**
     * Thread-safe engine that has only the user defined functions.
     */
    private ThreadLocal<Invocable> engine;

    /**
     * Internal cache.
     * <ul>
     * <li>Function name: {@link java.lang.String}
     * <ul>
     * <li>Map containing the return value inside of the function indexed by arguments
     * </ul>
     * </ul>
     * 
     * Each inner cache is an LRUCache wrapped in a synchronized map; creation of inner caches is synchronized on the
     * outer cache map.
     */
    private final ConcurrentMap<String, Map> cache = new ConcurrentHashMap<String, Map>();

    /**
     * Whether or not the runner is to use internal cache.
     */
    private boolean hasCache;

    /**
     * How large the internal cache should be.
     */
    private int cacheSize;

    /**
     * Creates a new instance, use the convenience methods
     * {@link #init(String)} or {@link #init(String, int)}
     */
    public ScriptRunner() {
        manager = new ScriptEngineManager();
    }

    /**
     * Initializes this runner with the given functions and default cache size.
     * @param jsScript String containing methods and functions of JavaScript
     * @throws ScriptRunnerException If there was a problem parsing or evaluating the
     *             script.
     */
    public void init(String jsScript) throws ScriptRunnerException {
        init(jsScript, DEFAULT_CACHE_SIZE);
    }

    /**
     * Initializes this runner with the given functions and cache size.
     * 
     * @param jsScript String containing methods and functions of JavaScript
     * @param cacheSize
     *            Maximum number of entries to keep internally per function.
     * @throws ScriptRunnerException If there was a problem parsing or evaluating the
     *             script.
     */
    public void init(final String jsScript, int cacheSize) throws ScriptRunnerException {
        // Drops results left over from a previous script so they cannot be returned for the new
        // one.
        cache.clear();
        this.cacheSize = cacheSize;
        // A size of zero or less turns caching off entirely, and no inner maps are ever created.
        hasCache = this.cacheSize > 0;

        // initialValue cannot throw checked exceptions, so the evaluation error is carried out
        // through this reference and rethrown below.
        final AtomicReference<ScriptException> initError = new AtomicReference<ScriptException>();

        // Instantiate our threadlocal, initializing the script engine inside the thread local.
        // Save any runtime errors within the atomic reference
        engine = new ThreadLocal<Invocable>() {
            // Each thread evaluates the script into its own engine. If evaluation fails, that
            // thread gets null and the error is recorded.
            @Override
            public synchronized Invocable initialValue() {
                Invocable inv = null;

                try {
                    ScriptEngine engine = manager.getEngineByName("js");
                    SimpleScriptContext ctx = new SimpleScriptContext();
                    // Scripts can reach this class's logger as the global "logger".
                    ctx.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
                    engine.setContext(ctx);
                    engine.eval(jsScript);

                    inv = (Invocable) engine;
                } catch (ScriptException e) {
                    initError.set(e);
                }

                return inv;
            }
        };
        // initialize the script engine now, so that we'll have meaningful failures at init time instead of later on.
        engine.get();

        if (null != initError.get()) {
            throw new ScriptRunnerException("Failed to initialize the script engine", initError.get());
        }
    }


    /**
     * @return The number of functions that currently have a cache.
     */
    public int getCacheSize() {
        // Counts the functions that have a cache, not the cached results. This is unrelated to the
        // cacheSize limit.
        return cache.size();
    }

    /**
     * See if the function exists.
     * 
     * @param function Function name.
     * @param args Argument(s) to the function.
     * @return False if the function does not exist, true otherwise (even if running it failed).
     */
    public boolean hasFunction(String function, ArgsAndReturnType args) {
        try {
            // The function really runs with these args, so any side effects happen. A script error
            // still counts as the function being present.
            engine.get().invokeFunction(function, args.getArgs());
        } catch (NoSuchMethodException e) {
            return false;
        } catch (ScriptException e) {
            // ignored
        }

        return true;
    }

    /**
     * Runs the given function.
     * 
     * @param function Function name.
     * @param args Argument(s) to the function.
     * @return The return value of the function.
     * @throws ScriptRunnerException If an error occurs inside the function or if the args are invalid.
     */
    public <T> T runFunction(String function, ArgsAndReturnType<T> args) throws ScriptRunnerException {
        // Validation runs before the cache lookup, so invalid args fail even when an equal key is
        // cached.
        args.validateArgs();
        T result = null;
        boolean cacheHit = false;
        try {
            if (hasCache) {
                // Check the cache first
                Map functionCache = cache.get(function);
                if (null != functionCache) {
                    // The function name selects the inner map, and args are matched by their class
                    // and element-wise equality.
                    Object cached = functionCache.get(args);

                    // null is treated as not cached
                    if (null != cached) {
                        // A cached value of the wrong type surfaces as the ClassCastException
                        // handled below.
                        result = args.getReturnType().cast(cached);
                        cacheHit = true;
                    }
                }
            } // if hasCache

            if (!cacheHit) {
                // Warning: returned may be null, and we can't differentiate
                // between no result and no value cached
                result = args.getReturnType().cast(engine.get().invokeFunction(function, args.getArgs()));

                if (hasCache) {
                    // The lock guards only the creation of the inner map, so two threads cannot
                    // install separate maps for one function.
                    if (!cache.containsKey(function)) {
                        synchronized (cache) {
                            if (!cache.containsKey(function)) {
                                // Each function keeps at most cacheSize entries. The synchronized
                                // wrapper is needed because the map is shared across threads.
                                cache.put(function, Collections.synchronizedMap(new LRUCache<Object, Object>(cacheSize)));
                            }
                        }
                    }

                    // If two threads miss at the same time, both run the function and the later
                    // put wins.
                    cache.get(function).put(args, result);
                }
            }
        } catch (ScriptException e) {
            throw new ScriptRunnerException("Failed to execute script function '" + function + "()'", e);
        } catch (NoSuchMethodException e) {
            throw new ScriptRunnerException("Failed to execute script function '" + function + "()'", e);
        } catch (ClassCastException e) {
            throw new ScriptRunnerException("Illegal type returned by script function '" + function + "()', expected "
                    + args.getReturnType().getName(), e);
        }

        return result;
    }

}
