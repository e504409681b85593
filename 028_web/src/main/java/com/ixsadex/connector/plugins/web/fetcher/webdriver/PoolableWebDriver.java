/*
 * Pairs one remote driver, fixed at construction, with a mutable login timestamp that callers read
 * and overwrite.
 */
package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Wraps a RemoteWebDriver and records the timestamp of the latest login.
 */
public class PoolableWebDriver {

    private final RemoteWebDriver webDriver;

    /**
     * -1 means no login has been recorded yet; any value passed to setLatestLogin replaces it.
     */
    private long latestLogin = -1;

    public PoolableWebDriver(final RemoteWebDriver webDriver) {
        this.webDriver = webDriver;
    }

    public RemoteWebDriver getWebDriver() {
        return webDriver;
    }

    public long getLatestLogin() {
        return latestLogin;
    }

    public void setLatestLogin(final long latestLogin) {
        this.latestLogin = latestLogin;
    }
}
