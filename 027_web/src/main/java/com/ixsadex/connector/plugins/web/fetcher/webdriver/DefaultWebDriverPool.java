/*
 * Keeps a pool of remote Chrome sessions on a Selenium Grid hub, capped at the total maxSessions
 * that the hub's /status reports. The first borrowDriver call runs initialize, which runs the
 * session clean-up and sizes the pool. After that, each borrow may create one more driver while
 * under the cap, then blocks on the queue until a driver is available. Every created driver is
 * tracked in pool until destroyDriver or shutdown removes it, while queue holds only idle ones.
 * After shutdown, no new drivers can be created.
 */
package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

@Slf4j
public class DefaultWebDriverPool implements WebDriverPool {
  public static final String HUB_URL = "http://selenium-hub:4444/wd/hub";

  static String hubUrl = HUB_URL;

  private final WebConfig config;
  /**
   * Idle drivers waiting to be borrowed; take() blocks callers when it is empty.
   */
  private final BlockingQueue<PoolableWebDriver> queue = new LinkedBlockingQueue<>();
  /**
   * Every live driver, borrowed or idle; its size is what the cap is checked against.
   */
  private final Set<PoolableWebDriver> pool = Collections.synchronizedSet(new HashSet<>());
  private final SeleniumSessionCleanUp sessionCleanUp;

  private volatile boolean isShutdown;
  private boolean initialized;
  private int poolSize;

  @Inject
  public DefaultWebDriverPool(WebConfig config, SeleniumSessionCleanUp sessionCleanUp) {
    this.config = config;
    this.sessionCleanUp = sessionCleanUp;
  }

  /**
   * Synchronized so that concurrent first borrows size the pool only once; any failure leaves
   * initialized false, so the next borrow tries again.
   */
  private synchronized void initialize() {
    if (initialized) return;

    sessionCleanUp.runCleanUp();

    try {
      poolSize = getTotalGridCapacity();
    } catch (Exception e) {
      String message = String.format("Failed to get grid capacity: %s", e.getMessage());
      throw new WebConnectorException(message, e);
    }

    // A grid with no nodes sums to 0, and a pool of 0 would make every borrow block forever on
    // take().
    if (poolSize == 0) {
      throw new WebConnectorException("Pool size is 0");
    }

    log.info("Initialized web driver pool with size: {}", poolSize);
    initialized = true;
  }

  @Override
  public PoolableWebDriver borrowDriver() {
    initialize();

    PoolableWebDriver driver;
    try {
      // Creates a driver only while under the cap; e.g. with poolSize 3, the first three borrows
      // each create one, and a fourth blocks until returnDriver puts one back.
      addNewWebDriver();
      driver = queue.take();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new WebConnectorException("Could not borrow a web driver from pool", e);
    }

    // Check if the session is still valid
    try {
      // Cheap round trips that throw if the remote session has died, so a stale idle driver is
      // replaced rather than handed out.
      driver.getWebDriver().getCurrentUrl();
      driver.getWebDriver().getSessionId();
    } catch (Exception e) {
      log.debug("Session appears to be invalid: {}", e.getMessage());
      destroyDriver(driver);
      // create a new one
      driver = newWebDriver();
    }

    return driver;
  }

  private synchronized void addNewWebDriver() throws InterruptedException {
    // Both checks must pass: the tracked total and the idle count must each be below poolSize.
    if (poolSize <= pool.size() || queue.size() >= poolSize) return;
    queue.put(newWebDriver());
  }

  @Override
  public void returnDriver(PoolableWebDriver driver) {
    if (driver == null) return;
    // A driver that has been quit is dropped here, so it never re-enters the queue.
    if (driver.isRemoved()) return;

    try {
      queue.put(driver);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new WebConnectorException("Could not return driver", e);
    }
  }

  @Override
  public void shutdown() {
    log.info("Shutting down WebDriver pool {}", pool);
    // Set first so that newWebDriver refuses to create drivers while the existing ones are being
    // quit.
    isShutdown = true;

    for (PoolableWebDriver webDriver : pool) {
      log.info("Quitting WebDriver {}", webDriver);
      webDriver.getWebDriver().quit();
    }

    queue.clear();
    pool.clear();

    // Runs the same clean-up as initialize, after all tracked drivers are quit.
    sessionCleanUp.runCleanUp();

    log.info("WebDriver pool shutdown complete.");
  }

  @Override
  public void destroyDriver(PoolableWebDriver driver) {
    try {
      driver.quit();
      log.info("Destroyed WebDriver");
    } catch (Exception e) {
      log.warn("Error destroying WebDriver: {}", e.getMessage());
    } finally {
      // Runs even when quit throws, so a failed driver still frees its slot under the cap.
      pool.remove(driver);
    }
  }

  protected PoolableWebDriver newWebDriver() {
    // This check is outside the try below, so this exception reaches the caller without being
    // wrapped.
    if (isShutdown) {
      throw new WebConnectorException("WebDriver pool is shutdown");
    }

    try {
      RemoteWebDriver driver = createWebDriverInstance();
      PoolableWebDriver poolableWebDriver = new PoolableWebDriver(driver);
      // Registered before configuring, so a configure failure can go through destroyDriver, which
      // quits the session and drops it from pool.
      pool.add(poolableWebDriver);

      try {
        configureWebDriver(driver);
      } catch (RuntimeException e) {
        destroyDriver(poolableWebDriver);
        throw e;
      }

      log.info("Created new WebDriver, current pool:" + queue);
      return poolableWebDriver;
    } catch (Exception e) {
      // Wraps every creation or configuration failure, including the rethrown one above, in a
      // WebConnectorException.
      throw new WebConnectorException("Failed to create WebDriver", e);
    }
  }

  public RemoteWebDriver createWebDriverInstance() throws Exception {
    DesiredCapabilities capabilities = createCapabilities();
    return new RemoteWebDriver(URI.create(hubUrl()).toURL(), capabilities);
  }

  public DesiredCapabilities createCapabilities() {
    ChromeOptions options = getChromeOptions();

    DesiredCapabilities capabilities = new DesiredCapabilities();
    capabilities.setBrowserName("chrome");
    capabilities.setCapability(ChromeOptions.CAPABILITY, options);

    String proxyString = config.properties().crawlAuthenticationConfig().proxy();
    // The same host:port string serves as both the HTTP and the SSL proxy; a null or blank value
    // means no proxy.
    if (!StringUtils.isBlank(proxyString)) {
      Proxy proxy = new Proxy();
      proxy.setHttpProxy(proxyString);
      proxy.setSslProxy(proxyString);
      capabilities.setCapability(CapabilityType.PROXY, proxy);
    }

    return capabilities;
  }

  /** The hub's URL from the config (default HUB_URL). */
  String hubUrl() {
    return config.properties().javascriptEvaluationConfig().seleniumHubUrl();
  }

  /** Configure WebDriver timeouts and settings */
  protected void configureWebDriver(RemoteWebDriver driver) {
    int scriptTimeout = config.properties().javascriptEvaluationConfig().jsScriptTimeout();
    int implicitWait = config.properties().javascriptEvaluationConfig().jsImplicitWaitTimeout();

    // Set page load timeout - infinite timeout uses 24 hours as practical "infinite"
    boolean infiniteTimeout = config.properties().crawlPerformanceConfig().infiniteTimeout();
    // With infiniteTimeout, the page-load limit is 24 hours, 86,400,000 ms; otherwise timeoutMS is
    // narrowed to int.
    long pageLoadTimeoutMs =
        infiniteTimeout
            ? Duration.ofHours(24).toMillis()
            : config.properties().crawlPerformanceConfig().timeoutMS().intValue();

    driver
        .manage()
        .timeouts()
        .pageLoadTimeout(Duration.ofMillis(pageLoadTimeoutMs))
        .scriptTimeout(Duration.ofMillis(scriptTimeout))
        .implicitlyWait(Duration.ofMillis(implicitWait));

    log.info(
        "Configured WebDriver timeouts - Page load: {}ms (infinite: {}), Script: {}ms, Implicit wait: {}ms",
        pageLoadTimeoutMs,
        infiniteTimeout,
        scriptTimeout,
        implicitWait);
  }

  /** Create ChromeOptions with comprehensive settings for crawling */
  protected ChromeOptions getChromeOptions() {
    ChromeOptions options = new ChromeOptions();

    // Headless
    if (BooleanUtils.isTrue(config.properties().javascriptEvaluationConfig().headlessBrowser())) {
      options.addArguments("--headless=new");
    }

    // Set viewport
    int deviceScreenFactor =
        config.properties().javascriptEvaluationConfig().deviceScreenFactor();
    options.addArguments("--force-device-scale-factor=" + deviceScreenFactor);
    int viewportWidth = config.properties().javascriptEvaluationConfig().viewportWidth();
    int viewportHeight =
        config.properties().javascriptEvaluationConfig().viewportHeight();
    options.addArguments("--window-size=" + viewportWidth + "," + viewportHeight);

    // Essential stability
    options.addArguments("--disable-gpu");
    options.addArguments("--no-sandbox");
    options.addArguments("--disable-dev-shm-usage");
    options.addArguments("--disable-extensions");
    options.addArguments("--disable-popup-blocking");
    options.addArguments("--disable-web-security");
    options.addArguments("--disable-infobars");

    // Performance optimization
    options.addArguments("--dns-prefetch-disable");
    options.addArguments("--disable-features=NetworkService");
    options.setExperimentalOption("w3c", true);

    String chromeExtraCommandLineArgs =
        config.properties().javascriptEvaluationConfig().chromeExtraCommandLineArgs();
    if (chromeExtraCommandLineArgs != null) {
      // Splits on any whitespace run; e.g. " --lang=en  --mute-audio" yields an empty first token,
      // which is skipped, then two arguments.
      for (String extraCommandLineArg : chromeExtraCommandLineArgs.split("\\s+")) {
        if (!extraCommandLineArg.trim().isEmpty()) {
          options.addArguments(extraCommandLineArg);
        }
      }
    }

    return options;
  }

  /**
   * Queries the Selenium Grid hub's /status endpoint and returns the total available capacity
   * (maxSessions) across all registered nodes. Parses the response JSON with Gson.
   *
   * @return total number of sessions supported by all nodes
   * @throws Exception if HTTP request fails
   */
  public int getTotalGridCapacity() throws Exception {
    URL url = new URL(hubUrl() + "/status");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("GET");
    // For HttpURLConnection a timeout of 0 means wait without limit, which matches the infinite
    // setting.
    int timeoutMs =
        config.properties().crawlPerformanceConfig().infiniteTimeout()
            ? 0
            : config.properties().crawlPerformanceConfig().timeoutMS().intValue();
    connection.setConnectTimeout(timeoutMs);
    connection.setReadTimeout(timeoutMs);

    // Read response JSON
    try (InputStream responseStream = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(responseStream)) {
      Gson gson = new Gson();
      JsonObject json = gson.fromJson(reader, JsonObject.class);

      // Sum up "maxSessions" from all nodes
      JsonArray nodes = json.getAsJsonObject("value").getAsJsonArray("nodes");
      int totalCapacity = 0;
      for (int i = 0; i < nodes.size(); i++) {
        JsonObject node = nodes.get(i).getAsJsonObject();
        log.info("Selenium worker node found: {}", node.toString());
        // Sums each node's session limit; e.g. nodes with maxSessions 4 and 2 give a pool of 6.
        totalCapacity += node.get("maxSessions").getAsInt();
      }
      return totalCapacity;
    } finally {
      // Closes the connection after both a successful read and a failed one.
      connection.disconnect();
    }
  }
}
