/*
 * Renders a page in a pooled Selenium browser and returns its page source after scripts have run.
 * evaluateJs borrows a driver, runs the form login on it and loads the URL. When
 * waitForLateAjaxRequests is on, it then injects an XHR/fetch counter, waits for readyState
 * complete, polls the counter until requests drain or time runs out, and checks the session still
 * answers. A failed attempt destroys the driver and retries after a one-second pause. close shuts
 * the whole pool down.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.login.WebDriverSmartFormLogin;
import com.ixsadex.connector.plugins.web.fetcher.webdriver.PoolableWebDriver;
import com.ixsadex.connector.plugins.web.fetcher.webdriver.WebDriverPool;

import java.io.IOException;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

@Slf4j
public class JsEvaluator {
    private final WebDriverPool driverPool;
    private final WebConfig config;
    private final WebDriverSmartFormLogin smartFormLogin;

    @Inject
    public JsEvaluator(WebConfig config, WebDriverPool driverPool, WebDriverSmartFormLogin smartFormLogin) {
        this.driverPool = driverPool;
        this.config = config;
        this.smartFormLogin = smartFormLogin;
    }

    /**
     * retryCount runs 0, 1, 2, so there are three attempts in all. The empty-URL check comes after
     * borrowing and logging in, so an empty URL still triggers login and yields "" rather than an
     * exception.
     */
    public String evaluateJs(String url) {
        int retryCount = 0;
        int MAX_RETRIES = 2;

        while (retryCount <= MAX_RETRIES) {
            PoolableWebDriver poolableWebDriver = null;
            try {
                poolableWebDriver = driverPool.borrowDriver();
                authenticate(poolableWebDriver);
                RemoteWebDriver webDriver = poolableWebDriver.getWebDriver();
                if (url == null || url.isEmpty()) {
                    log.warn("The URL is empty!");
                    return "";
                }
                log.debug("Calling {} ", url);
                webDriver.get(url);

                // Handle JavaScript request monitoring if enabled
                if (BooleanUtils.isTrue(config.properties().javascriptEvaluationConfig().waitForLateAjaxRequests())) {
                    handleWaitForLateAjaxRequests(webDriver);
                }

                String pageTitle = webDriver.getTitle();
                log.debug("Page title: {}", pageTitle);

                String pageSource = webDriver.getPageSource();
                log.debug("Page source length: " + pageSource.length());
                return pageSource;
            } catch (Exception e) {
                // If borrowDriver itself threw, poolableWebDriver is still null here and in the
                // finally block.
                driverPool.destroyDriver(poolableWebDriver);
                retryCount++;
                // The third failure (retryCount 3) ends the loop by rethrowing the last exception
                // wrapped.
                if (retryCount > MAX_RETRIES) {
                    log.error("Error evaluating JS on URL after {} retries: {}", MAX_RETRIES, url, e);
                    throw new WebConnectorException(e.getMessage(), e);
                }
                log.warn("Error evaluating JS (attempt {}/{}), will retry: {}", retryCount, MAX_RETRIES, e.getMessage());
                // Wait a bit before retry
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the loop then moves on to the next attempt
                    // without having slept.
                    Thread.currentThread().interrupt();
                }
            } finally {
                driverPool.returnDriver(poolableWebDriver);
            }
        }
        throw new WebConnectorException("Failed to evaluate JS after retries");
    }

    public void close() {
        try {
            driverPool.shutdown();
        } catch (Exception exception) {
            log.error("Error closing WebDriver: {}",exception.getMessage(), exception);
        }
    }

    /**
     * Inject request monitoring, wait for page load and AJAX completion,
     * then validate that the driver session is still usable.
     */
    private void handleWaitForLateAjaxRequests(RemoteWebDriver driver) {
        log.debug("Injecting AJAX request counter");
        // Injection must come first because the counter only sees XHR and fetch calls started
        // after it is installed. Requests already in flight when webDriver.get returned are not
        // counted.
        injectRequestCounter(driver);
        log.debug("Waiting for page load");
        waitForPageLoad(driver);
        log.debug("Waiting for AJAX completion");
        waitForAjaxCompletion(driver);
        log.debug("Validating driver session after AJAX completion");
        // The three earlier steps log and swallow their own errors. This is the only step that
        // throws, so a dead session surfaces in evaluateJs's catch and uses up a retry.
        validateSession(driver);
    }

    /**
     * Wait for the page to load by checking the document readyState.
     * Uses the configured page load timeout (defaults to 15 seconds).
     */
    private void waitForPageLoad(RemoteWebDriver driver) {
        try {
            Integer jsPageLoadTimeout = config.properties().javascriptEvaluationConfig().jsPageLoadTimeout();
            // When the wait times out, WebDriverWait throws, and the catch below swallows it. The
            // page source is then read from whatever has loaded so far.
            int timeoutMs = jsPageLoadTimeout != null ? jsPageLoadTimeout : 15000;
            log.debug("Waiting for page load to complete (timeout: {}ms)", timeoutMs);

            WebDriverWait wait = new WebDriverWait(driver, Duration.ofMillis(timeoutMs));
            wait.until(wd -> {
                String readyState = (String) ((JavascriptExecutor) wd)
                    .executeScript("return document.readyState");
                // readyState moves through loading and interactive; only complete ends the wait.
                return "complete".equals(readyState);
            });

            log.debug("Page load complete (document.readyState === 'complete')");

        } catch (Exception e) {
            // Log error but don't fail the operation
            log.error("Page load wait failed: {}", e.getMessage());
        }
    }


    /**
     * Validate that the WebDriver session is still valid after AJAX completion.
     * Throws WebConnectorException if session is no longer usable.
     */
    private void validateSession(RemoteWebDriver driver) {
        try {
            // Test session validity by attempting a simple operation
            String sessionId = driver.getSessionId().toString();
            log.debug("Validating session {} after AJAX completion", sessionId);

            // Quick validation - try to get current URL which is a lightweight operation
            driver.getCurrentUrl();

            log.debug("Session validation successful for {}", sessionId);

        } catch (org.openqa.selenium.NoSuchSessionException e) {
            log.error("Session no longer exists after AJAX completion: {}", e.getMessage());
            throw new WebConnectorException("WebDriver session became invalid during AJAX completion", e);
        } catch (org.openqa.selenium.WebDriverException e) {
            log.error("WebDriver session error after AJAX completion: {}", e.getMessage());
            throw new WebConnectorException("WebDriver session error after AJAX completion", e);
        } catch (Exception e) {
            log.error("Error after AJAX completion: {}", e.getMessage());
            throw new WebConnectorException("Error after AJAX completion", e);
        }
    }

    /**
     * Wait for AJAX requests to complete or timeout.
     * Uses requestCounterMinWaitMs as minimum wait and requestCounterMaxWaitMs as maximum wait.
     */
    private void waitForAjaxCompletion(RemoteWebDriver driver) {
        try {
            Integer requestCounterMinWait = config.properties().javascriptEvaluationConfig().requestCounterMinWaitMs();
            int minWaitMs = requestCounterMinWait != null ? requestCounterMinWait : 500;
            
            Integer requestCounterMaxWait = config.properties().javascriptEvaluationConfig().requestCounterMaxWaitMs();
            // Example with the defaults 500 and 3000: the method sleeps 500 ms, then polls about
            // every 100 ms. With no requests ever seen, the first zero reading past 500 ms ends
            // it. Once requests are seen, the first zero afterwards ends it. Otherwise polling
            // stops at 3000 ms. If minWaitMs is at least maxWaitMs, the loop body never runs.
            int maxWaitMs = requestCounterMaxWait != null ? requestCounterMaxWait : 3000;
            
            log.debug("AJAX completion detection - min: {}ms, max: {}ms", minWaitMs, maxWaitMs);
            long startTime = System.currentTimeMillis();
            boolean hasSeenActiveRequests = false;
            
            // Always wait at least the minimum time for any AJAX requests to start
            Thread.sleep(minWaitMs);
            
            while (System.currentTimeMillis() - startTime < maxWaitMs) {
                // Selenium returns whole JavaScript numbers as Long, hence the cast. The script
                // yields 0 when the counter is absent, for example after the page navigated away
                // and dropped the window state.
                Long activeRequests = (Long) ((JavascriptExecutor) driver)
                    .executeScript("return window.ixsadexRequestCounter ? window.ixsadexRequestCounter.getCount() : 0");
                
                log.debug("Active AJAX requests: {}",activeRequests);
                long currentElapsed = System.currentTimeMillis() - startTime;
                
                if (activeRequests > 0) {
                    hasSeenActiveRequests = true;
                    log.debug("Active AJAX requests: {} (elapsed: {}ms)", activeRequests, currentElapsed);
                } else {
                    // No active requests found
                    if (hasSeenActiveRequests) {
                        // We've seen requests before, so now they're complete
                        log.debug("All AJAX requests completed after {}ms", currentElapsed);
                        break;
                    } else if (currentElapsed > minWaitMs) {
                        // No requests detected after minimum wait period, assume no dynamic content
                        log.debug("No AJAX requests detected after minimum wait period ({}ms)", currentElapsed);
                        break;
                    }
                }
                
                Thread.sleep(100); // Check every 100ms
            }
            
            if (System.currentTimeMillis() - startTime >= maxWaitMs) {
                log.debug("AJAX completion wait timed out after {}ms", maxWaitMs);
            } 
            
        } catch (InterruptedException e) {
            log.warn("AJAX completion detection interrupted: {}", e.getMessage());
            // The interrupt flag is restored and the method returns normally, so evaluateJs still
            // reads the page source.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("AJAX completion detection failed: {}", e.getMessage());
        }
    }

    /**
     * Inject JavaScript to monitor active HTTP requests (XHR and fetch).
     * Creates a global counter that can be queried to determine when all requests have completed.
     */
    private void injectRequestCounter(RemoteWebDriver driver) {
        try {
            // The existence guard keeps a second injection on the same page from wrapping
            // open/send again and double counting. open only marks the request, and send
            // increments for marked requests. loadend fires after success, error, abort or
            // timeout, so every tracked XHR decrements. fetch decrements in finally, whether the
            // promise resolves or rejects, and decrement clamps at zero.
            String requestCounterScript = 
                // Initialize request counter
                "if (!window.ixsadexRequestCounter) {" +
                "  window.ixsadexRequestCounter = {" +
                "    activeRequests: 0," +
                "    increment: function() { this.activeRequests++; }," +
                "    decrement: function() { this.activeRequests--; if (this.activeRequests < 0) this.activeRequests = 0; }," +
                "    getCount: function() { return this.activeRequests; }" +
                "  };" +
                "  var originalXHROpen = XMLHttpRequest.prototype.open;" +
                "  var originalXHRSend = XMLHttpRequest.prototype.send;" +
                "  XMLHttpRequest.prototype.open = function() {" +
                "    this._ixsadexTracked = true;" +
                "    return originalXHROpen.apply(this, arguments);" +
                "  };" +
                "  XMLHttpRequest.prototype.send = function() {" +
                "    if (this._ixsadexTracked) {" +
                "      window.ixsadexRequestCounter.increment();" +
                "      this.addEventListener('loadend', function() {" +
                "        window.ixsadexRequestCounter.decrement();" +
                "      });" +
                "    }" +
                "    return originalXHRSend.apply(this, arguments);" +
                "  };" +
                "  if (window.fetch) {" +
                "    var originalFetch = window.fetch;" +
                "    window.fetch = function() {" +
                "      window.ixsadexRequestCounter.increment();" +
                "      return originalFetch.apply(this, arguments).finally(function() {" +
                "        window.ixsadexRequestCounter.decrement();" +
                "      });" +
                "    };" +
                "  }" +
                "}";

            // Execute the script using JavaScriptExecutor
            ((JavascriptExecutor) driver).executeScript(requestCounterScript);
            
            // Verify injection was successful
            Boolean injected = (Boolean) ((JavascriptExecutor) driver)
                .executeScript("return window.ixsadexRequestCounter !== undefined;");
            
            // The outcome is only logged; a missing counter makes the polling loop read 0 and stop
            // after the minimum wait.
            if (Boolean.TRUE.equals(injected)) {
                log.debug("Request counter JavaScript injected successfully");
            } else {
                log.warn("Request counter injection verification failed");
            }
            
        } catch (Exception e) {
            log.error("Failed to inject request counter: {}", e.getMessage());
            // Don't fail the whole operation - the request counter is just for monitoring
        }
    }

    /**
     * Borrows a driver only to run loginIfNeeded on it and always hands it back in finally; an
     * IOException from login is rethrown as WebConnectorException.
     */
    public void authenticate() {
        PoolableWebDriver webDriver = driverPool.borrowDriver();
        try {
            authenticate(webDriver);
        } catch (IOException e) {
            throw new WebConnectorException("Could not login web driver", e);
        } finally {
            driverPool.returnDriver(webDriver);
        }
    }

    private void authenticate(PoolableWebDriver webDrver) throws IOException {
        // Inside evaluateJs this IOException reaches the generic catch, so a failed login counts
        // as a failed attempt and is retried.
        smartFormLogin.loginIfNeeded(webDrver);
    }
}
