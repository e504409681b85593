package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Creates {@link RemoteWebDriver} instances from {@link DesiredCapabilities}.
 */
public interface WebDriverFactory {

    /**
     * Declares Exception so any creation failure reaches the caller unchanged.
     */
    RemoteWebDriver create(DesiredCapabilities capabilities) throws Exception;
}
