/*
 * Opens a new remote browser session on the configured hub for each create call, passing the
 * requested capabilities straight through.
 */
package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import java.net.URI;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Creates {@link RemoteWebDriver} instances against a remote Selenium hub.
 */
public class RemoteWebDriverFactory implements WebDriverFactory {

    private final String hubUrl;

    public RemoteWebDriverFactory(final String hubUrl) {
        this.hubUrl = hubUrl;
    }

    @Override
    public RemoteWebDriver create(final DesiredCapabilities capabilities) throws Exception {
        // The hub string is parsed on every call, so a malformed URL surfaces here as an exception
        // rather than in the constructor.
        return new RemoteWebDriver(URI.create(hubUrl).toURL(), capabilities);
    }
}
