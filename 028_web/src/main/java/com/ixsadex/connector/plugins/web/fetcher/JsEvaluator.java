package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.login.WebDriverSmartFormLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.jetbrains.annotations.NotNull;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

@Slf4j 
public class JsEvaluator  {

  private final WebConfig config;

  WebDriver driver = null;
  WebDriverSmartFormLogin smartFormLogin;

  @Inject
  public JsEvaluator(WebDriverSmartFormLogin smartFormLogin, WebConfig config) {
    this.smartFormLogin = smartFormLogin;
    this.config = config;
  }


  private synchronized void init() {

    ChromeOptions options = getChromeOptions();

    DesiredCapabilities capabilities = new DesiredCapabilities();
    capabilities.setBrowserName("chrome");
    capabilities.setCapability(ChromeOptions.CAPABILITY, options);

    try {
      String url = "http://selenium-hub:4444/wd/hub";
      logger.info("Initializing remote web driver with url: {}", url);
      driver = getWebDriver(capabilities, url);
      driver.manage().timeouts().pageLoadTimeout(Duration.ofMillis(config.properties().crawlPerformanceConfig().timeoutMS()));
      driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(30));
      driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(5));

    } catch (MalformedURLException e) {
      throw new WebConnectorException("Could not initialise web driver", e);
    } catch (Exception e) {
      throw new WebConnectorException("Something went wrong with setting up the driver", e);
    }

    logger.info("Initializing web driver finished");
  }

  @NotNull
  public ChromeOptions getChromeOptions() {
    ChromeOptions options = new ChromeOptions();
    if(BooleanUtils.isTrue(config.properties().javascriptEvaluationConfig().headlessBrowser())) {
      options.addArguments("--headless=new"); // Run in headless mode
    }
    int deviceScreenFactor = config.properties().javascriptEvaluationConfig().deviceScreenFactor();
    options.addArguments("--deviceScreenFactor=" + deviceScreenFactor);
    int viewportWidth = config.properties().javascriptEvaluationConfig().viewportWidth();
    options.addArguments("--viewportWidth=" + viewportWidth);
    int viewportHeight = config.properties().javascriptEvaluationConfig().viewportHeight();
    options.addArguments("--viewportHeight=" + viewportHeight);
    options.addArguments("--disable-gpu"); // Disable GPU acceleration
    options.addArguments("--no-sandbox"); // Run outside of the OS sandbox
    options.addArguments("--disable-dev-shm-usage"); // Run using /tmp instead of shared memory
    options.addArguments("--disable-extensions"); // Turn-off extensions
    options.addArguments("--disable-popup-blocking"); // Prevent pops up windows from being blocked
    options.addArguments("--disable-web-security"); // Ignore CORS
    options.addArguments("--disable-infobars"); // Prevent "Chrome is being controlled..." from showing up
    options.setExperimentalOption("w3c", true); // Force WebDriver to use the w3c protocol
    options.addArguments("--dns-prefetch-disable"); // Disable DNS prefetching
    options.addArguments("--disable-features=NetworkService"); // Disable the NetworkService feature

    String chromeExtraCommandLineArgs = config.properties().javascriptEvaluationConfig().chromeExtraCommandLineArgs();
    for(String extraCommandLineArg : chromeExtraCommandLineArgs.split("\\s+")) {
      options.addArguments(extraCommandLineArg);
    }
    return options;
  }

  @NotNull
  public RemoteWebDriver getWebDriver(DesiredCapabilities capabilities, String url) throws MalformedURLException {
    return new RemoteWebDriver(new URL(url), capabilities);
  }

  public void login() {

    init();

    try {
      smartFormLogin.loginIfNeeded(driver);
    } catch (IOException e) {
      throw new WebConnectorException("Could not login web driver", e);
    }
  }

  public String evaluateJs(String url) {

    int retryCount = 0;
    final int MAX_RETRIES = 2;

    while (retryCount <= MAX_RETRIES) {
      try {
        // Initialize or reinitialize driver if needed
        if(driver == null || isSessionInvalid()) {
          close();
          login();
        }

        if (url == null || url.isEmpty()) {
          logger.warn("The URL is empty!");
          return "";
        }
        logger.debug("Calling {} ", url);
        driver.get(url);
        String pageTitle = driver.getTitle();
        logger.debug("Page title: {}", pageTitle);
        String pageSource = driver.getPageSource();
        logger.debug("Page source length: " + pageSource.length());
        return pageSource;

      } catch (Exception e) {
        retryCount++;
        if (retryCount > MAX_RETRIES) {
          logger.error("Error evaluating JS on URL after {} retries: {}", MAX_RETRIES, url, e);
          throw new WebConnectorException(e.getMessage(), e);
        }
        logger.warn("Error evaluating JS (attempt {}/{}), will retry: {}", 
            retryCount, MAX_RETRIES, e.getMessage());

        // Close the driver and wait before retrying
        close();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }
    }
    throw new WebConnectorException("Failed to evaluate JS after retries");
  }

  /**
   * Checks if the current Selenium WebDriver session is invalid.
   * <p>
   * This method attempts to perform a simple operation on the driver
   * (such as retrieving the current URL) to determine whether the session
   * is still active. If an exception occurs during the operation,
   * the session is considered invalid.
   *
   * @return {@code true} if the session is invalid or the driver is null,
   *         {@code false} if the session is active and functional.
   */
  private boolean isSessionInvalid() {
    if (driver == null) {
      return true;
    }

    try {
      // Try a simple operation to check if session is still valid
      driver.getCurrentUrl();
      // Also check if the session id is still valid
      ((RemoteWebDriver) driver).getSessionId();
      return false;
    } catch (Exception e) {
      logger.debug("Session appears to be invalid: {}", e.getMessage());
      return true;
    }
  }


  /**
   * Closes the internal web driver and resets the state. If the driver is not null,
   * it attempts to quit the driver and logs any errors encountered during the process.
   * Regardless of the outcome, the driver reference is set to null.
   */
  public void close() {
    if (driver != null) {
      try {
        driver.quit();
      } catch (Exception e) {
        logger.error("Error closing WebDriver: {}", e.getMessage(), e);
      } finally {
        driver = null;
      }
    }
  }

}
