package com.ixsadex.connector.plugins.web.fetcher.http.login;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.webdriver.PoolableWebDriver;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in through a live browser by filling configured form fields, then shares the resulting
 * cookies between the browser and the HTTP cookie store.
 */
public class WebDriverSmartFormLogin {

  // Extra wait after submitting the login form and the page reporting complete. Two seconds by default.
  public static final long SMART_FORM_LOGIN_EXTRA_WAIT_MS = Long.parseLong(System.getProperty("connectors.webdriver.smartFormLoginExtraWaitMs", "2000"));

  private final Logger logger = LoggerFactory.getLogger(WebDriverSmartFormLogin.class);
  /**
   * Param keys starting with these markers are treated as instructions, not field names.
   */
  public static final String SUBMIT_BUTTON_XPATH = "::submitButtonXPath::";
  public static final String WHEN_XPATH = "::whenXPath::";

  private final List<HttpCredential> credentials;
  private final long implicitWaitTimeout;
  private final long scriptTimeout;
  private final boolean diagnosticMode;
  private final WebCookieStore basicCookieStore;
  private final boolean jsEnabledAuth;

  @Inject
  public WebDriverSmartFormLogin(CredentialsWrapper credentialsWrapper, WebConfig config, WebCookieStore basicCookieStore) {
    this.credentials = credentialsWrapper.getCredentials();
    this.implicitWaitTimeout = config.properties().javascriptEvaluationConfig().jsScriptTimeout().intValue();
    this.scriptTimeout = config.properties().javascriptEvaluationConfig().jsAjaxTimeout().intValue();
    this.diagnosticMode = config.diagnosticLogging();
    this.basicCookieStore = basicCookieStore;
    this.jsEnabledAuth = config.properties().javascriptEvaluationConfig().jsEnabledAuth();
  }

  /**
   * Returns the smallest TTL across the credentials, in the same unit as the login timestamps. A
   * credential whose TTL lookup throws NullPointerException counts as unlimited. An empty list
   * yields Long.MAX_VALUE.
   */
  public long getLowestTTL(List<HttpCredential> credentials){
    double lowestTTL = Long.MAX_VALUE;
    for(HttpCredential credential: credentials){
      double credTtl;
      try {
        credTtl = credential.getTTL();
      } catch(NullPointerException e){
        credTtl = Long.MAX_VALUE;
      }
      lowestTTL = Double.min(lowestTTL, credTtl);
    }

    return (long) lowestTTL;
  }

  public void loginIfNeeded(PoolableWebDriver poolableWebDriver) throws IOException {
    // Locks on this shared instance so only one driver performs the form login at a time. Other
    // drivers then see the updated store stamp and copy cookies instead of logging in again.
    synchronized (this) {
      long latestLogin = basicCookieStore.getLatestLogin();
      WebDriver webDriver = poolableWebDriver.getWebDriver();
      // Example: last login at 1000 ms, lowest TTL 500 ms, now 1600 ms gives -100, so the cookies
      // count as expired and a fresh login runs.
      long ttlTimeRemaining = latestLogin + getLowestTTL(credentials) - Instant.now().toEpochMilli();
      // A latest login of 0 means no login has happened yet, so it always counts as expired.
      boolean cookiesExpired = (latestLogin == 0) || ttlTimeRemaining < 0;
      if (cookiesExpired && jsEnabledAuth) {
        webDriver.manage().deleteAllCookies();
        long newLatestLogin = Instant.now().toEpochMilli();
        // Both stamps are set before navigating. If the login below throws, the new time is
        // already recorded and will not be retried until the TTL runs out.
        poolableWebDriver.setLatestLogin(newLatestLogin);
        basicCookieStore.setLatestLogin(newLatestLogin);
        navigateToTheLoginLink(webDriver);
        for (int i = 0; i < credentials.size(); i++) {
          doFormLogin(webDriver, credentials.get(i), 0);
        }
      }

      // latestLogin still holds the value read before any login above. A driver that just logged
      // in now has a newer stamp and is skipped. Only drivers older than the store's last login
      // get the store's cookies copied in.
      if (poolableWebDriver.getLatestLogin() < latestLogin) {
        logger.info("Cookies were updated. Copying cookies from cookie store to web driver");
        setCookiesFromHttpClientToWebDriver(webDriver);
        poolableWebDriver.setLatestLogin(latestLogin);
      }
    }
  }

  public void navigateToTheLoginLink(WebDriver webDriver) {
    if (!StringUtils.isBlank(basicCookieStore.getAccessibleUrl())) {
      webDriver.get(basicCookieStore.getAccessibleUrl());
      new WebDriverWait(webDriver, Duration.ofSeconds(scriptTimeout)) // These wait parameters can be configured
              .until(wd -> ((JavascriptExecutor) wd).executeScript("return document.readyState").equals("complete"));
    }
  }

  private void doFormLogin(WebDriver webDriver, HttpCredential credential, int nthRetry) throws IOException {
    for (Map<String, String> params : credential.getMultiFormParams()) {
      try {
        boolean foundForm = submitFormIfPossible(webDriver, params);
        if (!foundForm) {
          List<WebElement> allFrames = findElements(webDriver, By.xpath("//iframe"), 5);
          allFrames.addAll(findElements(webDriver, By.xpath("//frame"), 5));
          for (WebElement nextFrame : allFrames) {
            try {
              logger.info("Switching to frame id={}, href={}", nextFrame.getAttribute("id"), nextFrame.getAttribute("href"));
              webDriver.switchTo().frame(nextFrame);
              foundForm = submitFormIfPossible(webDriver, params);
            } finally {
              // Always returns to the top document so the next frame is located from there. Only
              // frames in the top-level page are searched.
              webDriver.switchTo().defaultContent();
            }
            if (foundForm) {
              break;
            }
          }
        }
        if (!foundForm) {
          StringBuilder formKeys = new StringBuilder();
          params.keySet().forEach(key -> formKeys.append(" ").append(key));
          logger.info("Couldn't find the form with login parameters {} on the current page or any frames / iframes in the body.", formKeys);
        }
        if (diagnosticMode) {
          logger.info("Raw form response: {}", webDriver.getPageSource());
          if (webDriver.manage().getCookies() != null) {
            for (Cookie c : webDriver.manage().getCookies()) {
              logger.info("Cookie from SmartLogin: {}", c.getValue());
            }
          }
        }
      } catch (WebDriverException e) {
        // nthRetry counts from 0, so a third WebDriverException gives up. Each retry restarts from
        // the first param map on whatever page the driver is on now.
        if (nthRetry == 2) {
          throw new IOException("Attempted form login to " + credential.getLoginLink() + " 3 times and failed, giving up", e);
        } else {
          logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
          nthRetry++;
          doFormLogin(webDriver, credential, nthRetry);
          return;
        }
      }
    }
    // login has been done, so clear the cookie store and fill it with the cookies from webdriver
    basicCookieStore.clear();
    setCookiesFromWebDriverToHttpClient(webDriver);
  }

  /**
   * Exports cookies from WebDriver to HttpClient's BasicCookieStore.
   * This is necessary when form login is needed to store the cookies to the cookie store.
   *
   * @param webDriver The WebDriver instance to extract cookies from
   */
  @VisibleForTesting
  void setCookiesFromWebDriverToHttpClient(WebDriver webDriver) {
    // Get all cookies from WebDriver
    webDriver.manage().getCookies().forEach(c -> {
      try {
        // Create a new cookie for HttpClient
        BasicClientCookie newCookie = new BasicClientCookie(c.getName(), c.getValue());
        // Set domain
        newCookie.setAttribute("domain", "true");
        newCookie.setDomain(c.getDomain());
        // Safely set expiry date, handling format differences
        try {
          newCookie.setExpiryDate(c.getExpiry());
        } catch (Exception dateParseException) {
          logger.debug("Could not set expiry date for cookie {}: {}",
              c.getName(), dateParseException.getMessage());
          // Continue without setting expiry date
        }
        newCookie.setPath(c.getPath());
        newCookie.setSecure(c.isSecure());

        // Add to HttpClient's cookie store
        basicCookieStore.addCookie(newCookie);
        logger.debug("Successfully transferred cookie {} from WebDriver to HttpClient", c.getName());
      } catch (Exception e) {
        logger.warn("Could not transfer cookie {} from WebDriver to HttpClient: {}",
            c.getName(), e.getMessage());
      }
    });
  }

  /**
   * Exports cookies from HttpClient's BasicCookieStore to WebDriver.
   * This is necessary when form login is needed to set cookies from the cookie store.
   *
   * @param webDriver The WebDriver instance to add cookies to
   */
  @VisibleForTesting
  void setCookiesFromHttpClientToWebDriver(WebDriver webDriver) {
    // WebDriver only accepts a cookie for the domain of the page it is currently on. So cookies
    // are grouped by domain, and the driver navigates once per domain before adding them.
    webDriver.manage().deleteAllCookies();

    // Group cookies by domain to minimize navigation
    Map<String, List<org.apache.http.cookie.Cookie>> cookiesByDomain = new HashMap<>();

    // First pass: group cookies by their domain
    basicCookieStore.getCookies().forEach(storedCookie -> {
      // Cookies without a domain cannot be attached to a page and are dropped. Grouping uses the
      // exact string, so ".x.com" and "x.com" form separate groups.
      String storedDomain = storedCookie.getDomain();
      if (storedDomain != null) {
        cookiesByDomain.computeIfAbsent(storedDomain, k -> new ArrayList<>()).add(storedCookie);
      }
    });

    // Second pass: for each domain, navigate once and add all cookies for that domain
    for (Map.Entry<String, List<org.apache.http.cookie.Cookie>> entry : cookiesByDomain.entrySet()) {
      String domain = entry.getKey();
      List<org.apache.http.cookie.Cookie> domainCookies = entry.getValue();

      try {
        // Navigate to domain only if needed
        if (!isCookieDomainCompatible(webDriver.getCurrentUrl(), domain)) {
          String targetUrl = ensureCorrectDomainForCookies(webDriver, domain);
          if (targetUrl != null) {
            logger.debug("Navigating to {} to set cookies for domain {}", targetUrl, domain);
            webDriver.get(targetUrl);
            new WebDriverWait(webDriver, Duration.ofSeconds(5))
                .until(wd -> ((JavascriptExecutor) wd).executeScript("return document.readyState").equals("complete"));
          }
        }

        // Add each cookie for the current domain
        for (org.apache.http.cookie.Cookie cookie : domainCookies) {
          try {
            logger.debug("Adding cookie {} for domain {}", cookie.getName(), cookie.getDomain());

            Date expiryDate = null;
            try {
              expiryDate = cookie.getExpiryDate();
            } catch (Exception dateException) {
              logger.debug("Could not parse expiry date for cookie {}, using session cookie",
                  cookie.getName());
            }

            Cookie seleniumCookie = new Cookie(
                cookie.getName(),
                cookie.getValue(),
                cookie.getDomain(),
                cookie.getPath(),
                expiryDate,
                cookie.isSecure()
            );

            webDriver.manage().addCookie(seleniumCookie);
            logger.debug("Successfully added cookie {} for domain {}", cookie.getName(), cookie.getDomain());
          } catch (Exception e) {
            logger.warn("Could not add cookie name={} from domain={} to WebDriver: {}",
                cookie.getName(), cookie.getDomain(), e.getMessage());
          }
        }
      } catch (Exception e) {
        logger.warn("Failed to set cookies for domain {}: {}", domain, e.getMessage());
      }
    }
  }

  private boolean isCookieDomainCompatible(String currentUrl, String cookieDomain) {
    if (currentUrl == null || cookieDomain == null) {
      return false;
    }

    try {
      URI currentUri = URI.create(currentUrl);
      String currentHost = currentUri.getHost();
      if (currentHost == null) {
        return false;
      }

      // Remove leading dot if present for comparison
      String normalizedCookieDomain = cookieDomain.startsWith(".")
          ? cookieDomain.substring(1)
          : cookieDomain;

      // Check if current domain is the cookie domain or a subdomain of it
      return currentHost.equals(normalizedCookieDomain) ||
          currentHost.endsWith("." + normalizedCookieDomain);
    } catch (Exception e) {
      logger.debug("Error checking domain compatibility: {}", e.getMessage());
      return false;
    }
  }


  /**
   * Ensures the WebDriver is on a page with the correct domain for setting cookies.
   *
   * @param webDriver The WebDriver instance
   * @param cookieDomain The domain to ensure
   * @return The URL that was navigated to, or null if navigation failed
   */
  public String ensureCorrectDomainForCookies(WebDriver webDriver, String cookieDomain) {
    if (cookieDomain == null) {
      return null;
    }

    // Remove leading dot if present (e.g., .xxx.com -> xxx.com)
    String normalizedDomain = cookieDomain.startsWith(".")
        ? cookieDomain.substring(1)
        : cookieDomain;

    // Try the accessible URL first, then HTTPS, then HTTP as fallback
    final String[] targetUrls = {basicCookieStore.getAccessibleUrl(), "https://" + normalizedDomain, "http://" + normalizedDomain};
    logger.info("Checking target urls: {}", Arrays.asList(targetUrls));

    // Returns the first candidate whose host matches the cookie domain and whose navigation does
    // not throw. Returns null if none succeeds.
    for (String targetUrl : targetUrls) {
      if (!isCookieDomainCompatible(targetUrl, cookieDomain)) {
        continue;
      }
      try {
        webDriver.get(targetUrl);
        return targetUrl;
      } catch (Exception e) {
        logger.warn("Could not navigate to {} for cookie domain {}: {}",
            targetUrl, cookieDomain, e.getMessage());
      }
    }

    logger.warn("Could not navigate to any URL for cookie domain: {}", cookieDomain);
    return null;
  }


  private By getByFromFieldName(String fieldName) {
    if (fieldName.startsWith(";;BY_XPATH;;")) {
      return By.xpath(fieldName.replace(";;BY_XPATH;;", ""));
    } else if (fieldName.startsWith(";;BY_ID;;")) {
      return By.id(fieldName.replace(";;BY_ID;;", ""));
    } else if (fieldName.startsWith(";;BY_NAME;;")) {
      return By.name(fieldName.replace(";;BY_NAME;;", ""));
    } else if (fieldName.startsWith(";;BY_CLASS_NAME;;")) {
      return By.className(fieldName.replace(";;BY_CLASS_NAME;;", ""));
    } else if (fieldName.startsWith(";;BY_CSS_SELECTOR;;")) {
      return By.cssSelector(fieldName.replace(";;BY_CSS_SELECTOR;;", ""));
    } else {
      // A name without a marker prefix is looked up by its name attribute. replace strips every
      // occurrence of the marker, not just the leading one.
      return By.name(fieldName);
    }
  }

  private boolean submitFormIfPossible(WebDriver webDriver, Map<String, String> params) {
    // Tries forms in page order and stops at the first that fills any field. If none does, the
    // whole page is searched without an enclosing form.
    List<WebElement> allForms = findElements(webDriver, By.xpath("//form"), 1);
    for (WebElement nextForm : allForms) {
      // Populate and submit the first form that contains any of the requested input fields.
      if (findAndSubmit(webDriver, params, nextForm)) {
        return true;
      }
    }
    // Fall back to looking for the input fields outside of any form
    return findAndSubmit(webDriver, params, null);
  }

  private boolean findAndSubmit(WebDriver webDriver, Map<String, String> params, WebElement nextForm) {
    String submitButtonXPath = null;
    int numFound = 0;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String nextParamName = entry.getKey();
      // The submit marker counts as a found field. So a map holding only a submit XPath still
      // clicks the button, using the value with the marker stripped.
      if (nextParamName.startsWith(WebDriverSmartFormLogin.SUBMIT_BUTTON_XPATH)) {
        // we've got a submit button xpath!
        submitButtonXPath = params.get(nextParamName).replace(WebDriverSmartFormLogin.SUBMIT_BUTTON_XPATH, "");
        numFound++;
      } else if (!StringUtils.isEmpty(nextParamName)) {
        By by = null;
        if (nextParamName.startsWith(WebDriverSmartFormLogin.WHEN_XPATH)) {
          // The key must not contain "::" inside its parts. Example:
          // "::whenXPath:://div::text::Q?::answer" splits into ["", "whenXPath", "//div", "text",
          // "Q?", "answer"]. Index 0 is empty because of the leading "::", so at least 6 parts are
          // required.
          String[] whenSplit = nextParamName.split("::");
          // whenSplit elements offset 1 because of the quirky split
          if (whenSplit.length < 6) {
            throw new WebConnectorException(getInvalidWhenXPathErrorMessage(nextParamName));
          }
          String whenXpath = whenSplit[2];
          String attributeNameOrText = whenSplit[3];
          String whenValue = whenSplit[4];

          // The check type must be "text" (any case) or "@" followed by an attribute name.
          // Anything else is rejected as malformed.
          if (StringUtils.isEmpty(attributeNameOrText) || (!"text".equalsIgnoreCase(attributeNameOrText) && !attributeNameOrText.startsWith("@"))) {
            throw new WebConnectorException(getInvalidWhenXPathErrorMessage(nextParamName));
          }
          String fieldByName = whenSplit[5];
          // short implicit wait while looking for the element
          boolean itMatches = false;
          WebElement checkAgainst = getElementIfPresent(webDriver, nextForm, By.xpath(whenXpath), 1);
          if (checkAgainst != null) {
            if (StringUtils.equalsIgnoreCase(attributeNameOrText, "text")) {
              itMatches = checkAgainst.getText() != null && StringUtils.equalsIgnoreCase(checkAgainst.getText().trim(), whenValue.trim());
            } else if (attributeNameOrText.startsWith("@")) {
              String attrName = attributeNameOrText.substring(1);
              itMatches = StringUtils.equalsIgnoreCase(checkAgainst.getAttribute(attrName), whenValue.trim());
            }

            if (itMatches) {
              by = getByFromFieldName(fieldByName);
            }
          }
        } else {
          by = getByFromFieldName(nextParamName);
        }
        if (by != null) {
          // short implicit wait while looking for the element
          WebElement inputElement = getElementIfPresent(webDriver, nextForm, by, 1);
          if (inputElement != null) {
            // The click gives the field focus before its contents are cleared and the value is
            // typed.
            inputElement.click();
            inputElement.clear();
            inputElement.sendKeys(params.get(nextParamName));
            numFound++;
          }
        }
      }
    }
    // at least one field besides the submit button was populated, or the map holds only the button
    if (numFound > (submitButtonXPath != null ? 1 : 0) || (submitButtonXPath != null && params.size() == 1)) {
      // Without a form, fields alone cannot be submitted, so a submit button XPath is required.
      // This method still returns true and waits for the page.
      if ((submitButtonXPath == null) && nextForm != null) {
        // use form submit if we don't have a submit button xpath
        nextForm.submit();
      } else if (nextForm != null) {
        nextForm.findElement(By.xpath(submitButtonXPath)).click();
      } else if (submitButtonXPath != null) {
        // No enclosing form, so click the submit button directly
        webDriver.findElement(By.xpath(submitButtonXPath)).click();
      } else {
        logger.error("Input fields found, but not wrapped in a form tag. Need a submit button XPath to perform login.");
      }

      // wait for the page navigation to be complete
      new WebDriverWait(webDriver, Duration.ofSeconds(scriptTimeout)) // These wait parameters can be configured
          .until(wd -> ((JavascriptExecutor) wd).executeScript("return document.readyState").equals("complete"));
      // extra configurable wait after the page reports complete
      try {
        Thread.sleep(SMART_FORM_LOGIN_EXTRA_WAIT_MS);
      } catch (InterruptedException ie) {
        // Restores the interrupt flag so callers can still see the interruption. The login itself
        // continues.
        Thread.currentThread().interrupt();
      }
      if (diagnosticMode) {
        logger.info("Cookies available after SmartFormLogin: {}", webDriver.manage().getCookies());
      }
      return true;
    }
    return false;
  }

  private String getInvalidWhenXPathErrorMessage(String nextParamName) {
    return "A ::whenXPath:: form param was found " + nextParamName + " But it is malformed. When using this param, it" +
        " expects:\n" +
        "  ::WhenXPath::XPath of element to check against::Either @attributeToCheckAgainst or text to check " +
        "against the text of the element::Value To Match::The field name/id/xpath to set if the conditional is true\n" +
        "  Example: ::WhenXPath:://div[@id='theQuestion']::text::What city were you born in?::;;BY_CLASS_NAME;;answer";
  }

  /**
   * Check if the element is present in reasonable time.
   *
   * @param form      The form to check
   * @param selector  The By selector to find field
   * @param waitSecs  The time to wait
   * @return The WebElement found, or null if it couldn't be found in the specified allocation of time
   */
  protected WebElement getElementIfPresent(WebDriver driver, WebElement form, By selector, int waitSecs) {
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(waitSecs));
    logger.debug("Is element present {}", selector);
    try {
      if (form == null) {
        return driver.findElement(selector);
      }
      return form.findElement(selector);
    } catch (NoSuchElementException e) {
      logger.debug("Couldn't find element {}", selector);
      return null;
    } finally {
      // Restores the default implicit wait in whole seconds, treating the configured value as
      // milliseconds. Example: 30000 becomes 30 s, and anything under 1000 becomes 0.
      driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitWaitTimeout / 1000));
    }
  }

  protected List<WebElement> findElements(WebDriver driver, By selector, int waitSecs) {
    // The short wait bounds how long an absent element is searched for. The finally block restores
    // the default wait even when the lookup throws.
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(waitSecs));
    logger.debug("Is element present {}", selector);
    try {
      return driver.findElements(selector);
    } finally {
      driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitWaitTimeout / 1000));
    }
  }


}
