/*
 * Holds the tuning values a web driver pool reads through its getters, as a value object whose
 * fields never change after construction. defaults() supplies the baseline, and each withX method
 * builds a fresh copy that replaces one value and carries the other six over unchanged. Because of
 * this, one instance can be shared and used to derive variants without affecting anyone else
 * holding it.
 */
package com.ixsadex.connector.plugins.web.fetcher.webdriver;

/**
 * Immutable settings for a web driver pool. Build via chained {@code withX} calls starting from
 * {@link #defaults()}; each call returns a new instance.
 *
 * {@code idleTtlMs}/{@code sweepIntervalMs} control idle eviction; {@code createTimeoutSec} caps
 * driver creation; {@code defaultQuitTimeoutMs} caps how long a driver quit may take;
 * {@code shutdownBudgetMs} is the time allowed for shutdown; {@code startSweepDaemon} and
 * {@code registerShutdownHook} toggle the background sweeper and the shutdown hook.
 */
public final class PoolSettings {

    private final long idleTtlMs;
    private final long sweepIntervalMs;
    /**
     * This is the only duration given in seconds; every other timing field is in milliseconds, so
     * convert before comparing them.
     */
    private final int createTimeoutSec;
    private final long defaultQuitTimeoutMs;
    private final long shutdownBudgetMs;
    private final boolean startSweepDaemon;
    private final boolean registerShutdownHook;

    /**
     * Values are stored exactly as given, with no range checks. Four of the seven parameters are
     * long, so swapping two of them in a withX call would still compile but silently mix up
     * settings.
     */
    private PoolSettings(final long idleTtlMs, final long sweepIntervalMs, final int createTimeoutSec,
            final long defaultQuitTimeoutMs, final long shutdownBudgetMs, final boolean startSweepDaemon,
            final boolean registerShutdownHook) {
        this.idleTtlMs = idleTtlMs;
        this.sweepIntervalMs = sweepIntervalMs;
        this.createTimeoutSec = createTimeoutSec;
        this.defaultQuitTimeoutMs = defaultQuitTimeoutMs;
        this.shutdownBudgetMs = shutdownBudgetMs;
        this.startSweepDaemon = startSweepDaemon;
        this.registerShutdownHook = registerShutdownHook;
    }

    public static PoolSettings defaults() {
        // This gives a 45 s idle TTL, a 10 s sweep interval, a 60 s create timeout, a 5 s quit
        // timeout and a 10 s shutdown budget, with the sweep daemon and the shutdown hook both
        // enabled.
        return new PoolSettings(45_000L, 10_000L, 60, 5_000L, 10_000L, true, true);
    }

    public PoolSettings withIdleTtlMs(final long v) {
        // For example, defaults().withIdleTtlMs(30_000L) yields a 30 s TTL with every other value
        // at its default, while the defaults() instance itself keeps 45_000.
        return new PoolSettings(v, sweepIntervalMs, createTimeoutSec, defaultQuitTimeoutMs, shutdownBudgetMs, startSweepDaemon, registerShutdownHook);
    }

    public PoolSettings withSweepIntervalMs(final long v) {
        return new PoolSettings(idleTtlMs, v, createTimeoutSec, defaultQuitTimeoutMs, shutdownBudgetMs, startSweepDaemon, registerShutdownHook);
    }

    public PoolSettings withCreateTimeoutSec(final int v) {
        return new PoolSettings(idleTtlMs, sweepIntervalMs, v, defaultQuitTimeoutMs, shutdownBudgetMs, startSweepDaemon, registerShutdownHook);
    }

    public PoolSettings withDefaultQuitTimeoutMs(final long v) {
        return new PoolSettings(idleTtlMs, sweepIntervalMs, createTimeoutSec, v, shutdownBudgetMs, startSweepDaemon, registerShutdownHook);
    }

    public PoolSettings withShutdownBudgetMs(final long v) {
        return new PoolSettings(idleTtlMs, sweepIntervalMs, createTimeoutSec, defaultQuitTimeoutMs, v, startSweepDaemon, registerShutdownHook);
    }

    /**
     * Only the flag is recorded here; acting on it is left to whatever reads startSweepDaemon().
     */
    public PoolSettings withStartSweepDaemon(final boolean v) {
        return new PoolSettings(idleTtlMs, sweepIntervalMs, createTimeoutSec, defaultQuitTimeoutMs, shutdownBudgetMs, v, registerShutdownHook);
    }

    public PoolSettings withRegisterShutdownHook(final boolean v) {
        return new PoolSettings(idleTtlMs, sweepIntervalMs, createTimeoutSec, defaultQuitTimeoutMs, shutdownBudgetMs, startSweepDaemon, v);
    }

    public long idleTtlMs() {
        return idleTtlMs;
    }

    public long sweepIntervalMs() {
        return sweepIntervalMs;
    }

    public int createTimeoutSec() {
        return createTimeoutSec;
    }

    public long defaultQuitTimeoutMs() {
        return defaultQuitTimeoutMs;
    }

    public long shutdownBudgetMs() {
        return shutdownBudgetMs;
    }

    public boolean startSweepDaemon() {
        return startSweepDaemon;
    }

    public boolean registerShutdownHook() {
        return registerShutdownHook;
    }
}
