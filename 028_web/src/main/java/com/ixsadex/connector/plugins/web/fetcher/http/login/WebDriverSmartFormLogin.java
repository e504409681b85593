package com.ixsadex.connector.plugins.web.fetcher.http.login;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.joda.time.Instant;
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

public class WebDriverSmartFormLogin {
  /**
   * This is read once, when the class loads. A non-numeric property value fails class
   * initialisation.
   */
  public static final long SMART_FORM_LOGIN_EXTRA_WAIT_MS = Long.parseLong(System.getProperty("connectors.webdriver.smartFormLoginExtraWaitMs", "2000"));
  private final Logger logger = LoggerFactory.getLogger(WebDriverSmartFormLogin.class);
  public static final String SUBMIT_BUTTON_XPATH = "::submitButtonXPath::";
  public static final String WHEN_XPATH = "::whenXPath::";

  private final List<HttpCredential> credentials;
  private final long implicitWaitTimeout;
  private final long scriptTimeout;
  private final boolean diagnosticMode;
  private long latestLoginTTL = -1;
  private Set<Cookie> latestCookies;
  private final BasicCookieStore basicCookieStore;
  private final boolean jsEnabledAuth;

  @Inject
  public WebDriverSmartFormLogin(CredentialsWrapper credentialsWrapper, WebConfig config, BasicCookieStore basicCookieStore) {
    this.credentials = credentialsWrapper.getCredentials();
    this.implicitWaitTimeout = config.properties().javascriptEvaluationConfig().jsScriptTimeout().intValue();
    this.scriptTimeout = config.properties().javascriptEvaluationConfig().jsAjaxTimeout().intValue();
    this.diagnosticMode = config.diagnosticLogging();
    this.basicCookieStore = basicCookieStore;
    this.jsEnabledAuth = config.properties().javascriptEvaluationConfig().jsEnabledAuth();
  }

  public long getLowestTTL(List<HttpCredential> credentials) {
    // Long.MAX_VALUE stands for "no limit". An empty list or credentials without a TTL return it
    // unchanged. Converting to double and back saturates at Long.MAX_VALUE.
    double lowest = Long.MAX_VALUE;

    for (HttpCredential credential : credentials) {
      double credTtl;

      try {
        credTtl = credential.getTTL();
      } catch (NullPointerException e) {
        credTtl = Long.MAX_VALUE;
      }

      lowest = Double.min(lowest, credTtl);
    }

    return (long) lowest; // casting this number down will always fit, it won't overflow
  }

  public void loginIfNeeded(WebDriver webDriver) throws IOException {
    // Login, cookie copying and TTL bookkeeping are serialised for all threads sharing this
    // instance.
    synchronized(this) {
      // Only log in again once the lowest credential TTL has expired
      long ttlTimeRemaining = latestLoginTTL + getLowestTTL(credentials) - Instant.now().getMillis();

      if (latestLoginTTL == -1 || ttlTimeRemaining < 0) {
        // Empty existing cache, TTL expired or we haven't logged in before
        if (latestLoginTTL != -1) {
          logger.info("TTL has expired, clearing the cookie store of {} cookies", latestCookies == null ? 0 : latestCookies.size());
          webDriver.manage().deleteAllCookies(); // clear out existing cookies
          if (latestCookies != null) {
            latestCookies.clear();
          }
        }

        // update the latest TTL before logging in
        latestLoginTTL = Instant.now().getMillis();

        // Navigate to the login page
        navigateToTheLoginLink(webDriver);

        if (jsEnabledAuth) {
          // If jsEnabledAuth is on, go ahead and do the form submit logins for each credential
          for (int i = 0; i < credentials.size(); i++) {
            doFormLogin(webDriver, credentials.get(i), 0);
          }
        } else {
          // If it's disabled, we'll set the cookies found in the HttpClient's cookie store from the filter session
          if (!credentials.isEmpty()) {
            logger.info("setCookiesFromHttpClientToWebDriver");
            setCookiesFromHttpClientToWebDriver(webDriver);
          } else {
            logger.info("No need to copy cookies");
          }
        }

        // Update the stored cookies (used for future logging)...
        latestCookies = webDriver.manage().getCookies();
      } else if (diagnosticMode) {
        logger.info("Cookies have not expired the TTL. Cookies still have {} ms life remaining.", ttlTimeRemaining);
      }
    }
  }

  private void navigateToTheLoginLink(WebDriver webDriver) {
    if (!credentials.isEmpty()) {
      StringBuilder loginPage = new StringBuilder();

      // Only the first credential picks the start page. The login link is preferred, then the
      // scheme and authority of the form action, then host and port. Port 443 gives https with no
      // port, 80 gives http with no port, and any other port gives http with ":port" appended.
      if (StringUtils.isNotBlank(credentials.get(0).getLoginLink())) {
        loginPage.append(credentials.get(0).getLoginLink());
      } else if (StringUtils.isNotBlank(credentials.get(0).getAction())) {
        URI uri = URI.create(credentials.get(0).getAction());
        loginPage.append(uri.getScheme()) // scheme
            .append("://") // formal scheme suffix
            .append(uri.getAuthority()); // auth
      } else { // back to the host and port.. naive
        loginPage.append(credentials.get(0).getPort() == 443 ? "https://" : "http://")
            .append(credentials.get(0).getHost());

        if (credentials.get(0).getPort() != 80 && credentials.get(0).getPort() != 443) {
          // If it's an actual port, let's append it to the host..
          loginPage.append(":").append(credentials.get(0).getPort());
        }
      }

      webDriver.get(loginPage.toString());

      // Wait for the page to be in readyState complete mode..
      new WebDriverWait(webDriver, Duration.ofSeconds((scriptTimeout)))
          .until((d) -> ((JavascriptExecutor) d)
              .executeScript("return document.readyState").equals("complete"));
    }
  }

  private void doFormLogin(WebDriver webDriver, HttpCredential credential, int nthRetry) throws IOException {
    // If multiple params are found, assume this is one for each form, and just keep adding one for each set.. so multiple forms, with their unique parameters... e.g.
    // ?param1=value&param2=value&param1=value&param2=value param1 and param2 are used on form1, the next param1/param2 are for form 2, etc.

    // First, we will attempt to login if we do have login pages
    for (Map<String, String> params : credential.getMultiFormParams()) {
      try {
        // First, try the main body of the page to see if we can find a form...
        boolean foundForm = submitFormIfPossible(webDriver, params);

        // If the form wasn't in the main body, search every iframe / frame on the page.
        // For more specific frame handling, use the ::whenXPath:: logic and submitButtonXPath
        if (!foundForm) {
          // Frames are searched one level deep only, iframes before frames, with up to 5 seconds
          // to find each kind.
          final List<WebElement> allFrames = findElements(webDriver, By.xpath("//iframe"), 5);
          allFrames.addAll(findElements(webDriver, By.xpath("//frame"), 5));
          for (WebElement nextFrame : allFrames) {
            try {
              logger.info("Switching to frame id={}, href={}", nextFrame.getAttribute("id"), nextFrame.getAttribute("href"));

              // switch targeting to that iframe
              webDriver.switchTo().frame(nextFrame);

              // attempt to now submit the form
              foundForm = submitFormIfPossible(webDriver, params);
            } finally {
              // Always reset out of it and switch back to default content
              webDriver.switchTo().defaultContent();
            }

            // note, do this outside try-catch finally, otherwise we try to switch default content twice (in finally) and it breaks/fails!
            if (foundForm) {
              break;
            }
          }
        }

        if (!foundForm) {
          StringBuilder formKeys = new StringBuilder();
          params.keySet().forEach(key -> {
            formKeys.append(" ").append(key);
          });

          logger.info("Couldn't find the form with login parameters {} on the current page or any frames / iframes in the body.", formKeys);
        }

        if (diagnosticMode) {
          logger.info("Raw form response: {}", webDriver.getPageSource());
          if (webDriver.manage().getCookies() != null) {
            for (Cookie cookie : webDriver.manage().getCookies()) {
              logger.info("Cookie from SmartLogin: {}", cookie.getName());
            }
          }
        }
      } catch (WebDriverException e) {
        // nthRetry counts from 0, so the third failure gives up.
        if (nthRetry == 2) { // 0, 1, 2 - 3 tries... number of retries was processed...
          throw new IOException("Attempted form login to " + credential.getLoginLink() + " 3 times and failed, giving up", e);
        } else {
          logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
          nthRetry++;
          // A retry starts again from the first form map of this credential and copies the cookies
          // itself, so this call ends when it returns.
          doFormLogin(webDriver, credential, nthRetry); // this logic will not hit forever, if it runs out of retries, it will throw an IOException and exit..
          return;
        }
      }
    }

    // Once we have completed our form login (whether one or X forms, we will copy the data back to our basic cookie store for future HTTP Client calls

    // Clear the existing cookie store
    this.basicCookieStore.clear();

    // Set cookies in the HTTP Client
    setCookiesFromWebDriverToHttpClient(webDriver);
  }

  @VisibleForTesting
  void setCookiesFromWebDriverToHttpClient(WebDriver webDriver) {
    // Each cookie is copied inside its own try, so one bad cookie does not stop the rest.
    webDriver.manage().getCookies().forEach(c -> {
      try {
        BasicClientCookie newCookie = new BasicClientCookie(c.getName(), c.getValue());
        // Setting the domain attribute marks the domain as explicitly given, so HttpClient's
        // domain matching can also send the cookie to subdomains instead of treating it as
        // host-only.
        newCookie.setAttribute(ClientCookie.DOMAIN_ATTR, "true");
        newCookie.setDomain(c.getDomain());

        // A bad expiry date shouldn't stop the cookie from being transferred
        try {
          newCookie.setExpiryDate(c.getExpiry());
        } catch (Exception dateParseException) {
          logger.debug("Could not set expiry date for cookie {}: {}", c.getName(), dateParseException.getMessage());
        }
        newCookie.setPath(c.getPath());
        newCookie.setSecure(c.isSecure());
        this.basicCookieStore.addCookie(newCookie);
        
        logger.debug("Successfully transferred cookie {} from WebDriver to HttpClient", c.getName());
      } catch (Exception e) {
        logger.warn("Could not transfer cookie {} from WebDriver to HttpClient: {}", c.getName(), e.getMessage());
      }
    });
  }

  @VisibleForTesting
  void setCookiesFromHttpClientToWebDriver(WebDriver webDriver) {
    // Clear existing cookies to avoid conflicts
    webDriver.manage().deleteAllCookies();

    // Group cookies by domain to avoid domain switching issues
    Map<String, List<org.apache.http.cookie.Cookie>> cookiesByDomain = new HashMap<>();
    
    this.basicCookieStore.getCookies().forEach(cookie -> {
      String cookieDomain = cookie.getDomain();
      // Cookies with no domain cannot be targeted and are not copied.
      if (cookieDomain != null) {
        cookiesByDomain.computeIfAbsent(cookieDomain, k -> new ArrayList<>()).add(cookie);
      }
    });

    // Process cookies domain by domain
    for (Map.Entry<String, List<org.apache.http.cookie.Cookie>> entry : cookiesByDomain.entrySet()) {
      String domain = entry.getKey();
      List<org.apache.http.cookie.Cookie> domainCookies = entry.getValue();
      
      try {
        // Check if we can add cookies for this domain without changing the domain
        if (!isCookieDomainCompatible(webDriver.getCurrentUrl(), domain)) {
          // Try to navigate to the domain first
          String targetUrl = ensureCorrectDomainForCookies(webDriver, domain);
          
          if (targetUrl != null) {
            logger.debug("Navigating to {} to set cookies for domain {}", targetUrl, domain);
            webDriver.get(targetUrl);
            
            // Wait for page to load
            new WebDriverWait(webDriver, Duration.ofSeconds(5)).until(
                (d) -> ((JavascriptExecutor) d).executeScript("return document.readyState").equals("complete"));
          }
        }

        // Add cookies for this domain
        for (org.apache.http.cookie.Cookie cookie : domainCookies) {
          try {
            logger.debug("Adding cookie {} for domain {}", cookie.getName(), cookie.getDomain());
            
            Date expiryDate = null;
            try {
              expiryDate = cookie.getExpiryDate();
            } catch (Exception dateException) {
              logger.debug("Could not parse expiry date for cookie {}, using session cookie", cookie.getName());
            }
            
            Cookie seleniumCookie = new Cookie(
                cookie.getName(),
                cookie.getValue(),
                cookie.getDomain(),
                cookie.getPath(),
                expiryDate,
                cookie.isSecure());
            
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
      
      // Normalize domain (remove leading dot if present)
      String normalizedCookieDomain = cookieDomain.startsWith(".") ? 
          cookieDomain.substring(1) : cookieDomain;
      
      // Cookie domain must match current host exactly or be a parent domain
      return currentHost.equals(normalizedCookieDomain) || 
             currentHost.endsWith("." + normalizedCookieDomain);
             
    } catch (Exception e) {
      logger.debug("Error checking domain compatibility: {}", e.getMessage());
      return false;
    }
  }
  
  private String ensureCorrectDomainForCookies(WebDriver webDriver, String cookieDomain) {
    // Try a simple domain navigation
    if (cookieDomain == null) {
      return null;
    }
    
    // Normalize domain (remove leading dot)
    String normalizedDomain = cookieDomain.startsWith(".") ? 
        cookieDomain.substring(1) : cookieDomain;
    
    // Try common protocols
    String[] protocols = {"https", "http"};
    
    for (String protocol : protocols) {
      String targetUrl = protocol + "://" + normalizedDomain;
      
      try {
        // Just try to navigate - if it works, great
        webDriver.get(targetUrl);
        return targetUrl;
      } catch (Exception e) {
        logger.debug("Could not navigate to {} for cookie domain {}: {}", 
                    targetUrl, cookieDomain, e.getMessage());
        // Continue to try next protocol
      }
    }
    
    logger.warn("Could not navigate to any URL for cookie domain: {}", cookieDomain);
    return null;
  }
  
  private By getByFromFieldName(String fieldName) {
    // replace strips every occurrence of the marker, not only the prefix. A name with no marker is
    // looked up by name.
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
      return By.name(fieldName);
    }
  }

  private boolean submitFormIfPossible(WebDriver webDriver, Map<String, String> params) {
    final List<WebElement> allForms = findElements(webDriver, By.xpath("//form"), 1);

    for (WebElement nextForm : allForms) {
      // Attempt to find AND Submit each form we find on the page...
      if (findAndSubmit(webDriver, params, nextForm)) {
        return true;
      }
    }

    // If we didn't find the form, try general search
    return findAndSubmit(webDriver, params, null);
  }

  private boolean findAndSubmit(WebDriver webDriver, Map<String, String> params, WebElement nextForm) {
    String submitButtonXPath = null;

    int numFound = 0;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String nextParamName = entry.getKey();

      if (nextParamName.startsWith(SUBMIT_BUTTON_XPATH)) {
        // The submit-button entry carries its XPath in the value, and it also counts toward
        // numFound.
        submitButtonXPath = params.get(nextParamName).replace(SUBMIT_BUTTON_XPATH, "");
        numFound++;
      } else {
        if (!StringUtils.isEmpty(nextParamName)) { // skip empty param names
          By by = null;
          if (nextParamName.startsWith(WHEN_XPATH)) {
            // The key is split on "::", so "::whenXPath::xp::text::val::field" gives an empty
            // first part, then "whenXPath", then the XPath, check, value and field at indexes 2 to
            // 5. None of these parts may contain "::" themselves, or the indexes shift.
            final String[] whenSplit = nextParamName.split("::");

            if (whenSplit.length < 6) {
              throw new WebConnectorException(getInvalidWhenXPathErrorMessage(nextParamName));
            } else {
              String whenXpath = whenSplit[2];
              String attributeNameOrText = whenSplit[3];
              String whenValue = whenSplit[4];

              if (StringUtils.isEmpty(attributeNameOrText)
                  || (!"text".equals(attributeNameOrText)
                    && !attributeNameOrText.startsWith("@"))) {
                throw new WebConnectorException(getInvalidWhenXPathErrorMessage(nextParamName));
              }

              String fieldByName = whenSplit[5];

              boolean itMatches = false;
              WebElement checkAgainst = getElementIfPresent(webDriver, nextForm, By.xpath(whenXpath), 1);
              if (checkAgainst != null) {
                if (StringUtils.equalsIgnoreCase(attributeNameOrText, "text")) {
                  itMatches = checkAgainst.getText() != null
                      && StringUtils.equalsIgnoreCase(checkAgainst.getText().trim(), whenValue.trim());
                } else if (attributeNameOrText.startsWith("@")) {
                  final String attrName = attributeNameOrText.substring(1);
                  itMatches = StringUtils.equalsIgnoreCase(checkAgainst.getAttribute(attrName), whenValue.trim());
                }
            
                // If it matches, go ahead and set up the by to send by the fieldByName
                if (itMatches) {
                  by = getByFromFieldName(fieldByName);
                }
              }
            }
          }
          else {
            // Set up the by from the name if it's not a ::whenXPath:: situation
            by = getByFromFieldName(nextParamName);
          }

          if (by != null) {
            final WebElement inputElement = getElementIfPresent(webDriver, nextForm, by, 1);
            if (inputElement != null) {
              inputElement.click();
              inputElement.clear();
              inputElement.sendKeys(params.get(nextParamName));
              numFound++;
            }
          }

        }
      }

    }

    // A form is submitted directly unless a button XPath was given. With a form, the XPath is
    // relative to the form; without one, it is searched page-wide.
    if (numFound > (submitButtonXPath != null ? 1 : 0) || (submitButtonXPath != null && params.size() == 1)) {
      // Attempt to submit our form here..
      if (submitButtonXPath == null && nextForm != null) {
        nextForm.submit();
      } else if (nextForm != null) {
        nextForm.findElement(By.xpath(submitButtonXPath)).click();
      } else if (submitButtonXPath != null) {
        webDriver.findElement(By.xpath(submitButtonXPath)).click();
      } else {
        // Even here the method returns true, so the caller stops looking in frames.
        logger.error("Input fields found, but not wrapped in a form tag. Need a submit button XPath to perform login.");
      }

      // Wait for the page to be in readyState complete mode..
      new WebDriverWait(webDriver, Duration.ofSeconds((scriptTimeout)))
          .until((d) -> ((JavascriptExecutor) d)
              .executeScript("return document.readyState").equals("complete"));

      try {
        // This fixed pause runs after readyState is complete and covers cookies or redirects set
        // by scripts after load.
        Thread.sleep(SMART_FORM_LOGIN_EXTRA_WAIT_MS);
      } catch (InterruptedException ie) {
        // An interrupt only cuts the pause short; the login still counts as submitted.
        Thread.currentThread().interrupt(); // restore the interrupt status
      }

      if (diagnosticMode) {
        logger.info("Cookies available after SmartFormLogin: {}",
            webDriver.manage().getCookies().stream().map(Cookie::getName).collect(Collectors.toList()));
      }

      return true;
    }

    return false;
  }

  private String getInvalidWhenXPathErrorMessage(String nextParamName) {
    return "A ::whenXPath:: form param was found " + nextParamName
        + " But it is malformed. When using this param, it expects:" + "\n"
        + "  ::WhenXPath::" + "XPath of element to check against" + "::" + "Either @attributeToCheckAgainst or text to check against the text of the element" + "::" + "Value To Match" + "::"
        + "The field name/id/xpath to set if the conditional is true" + "\n"
        + "  Example: ::WhenXPath:://div[@id='theQuestion']::text::What city were you born in?::;;BY_CLASS_NAME;;answer";
  }

  protected WebElement getElementIfPresent(WebDriver driver, WebElement form, By selector, int waitSecs) {
    // A short implicit wait lets a missing element fail fast instead of waiting the full
    // configured timeout.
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
      // This restores the configured value, not the previous one. The config value is in
      // milliseconds and is divided by integer division, so 2,500 gives 2 seconds and anything
      // under 1,000 gives 0.
      driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitWaitTimeout / 1000));
    }
  }


  protected List<WebElement> findElements(WebDriver driver, By selector, int waitSecs) {
    driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(waitSecs));
    logger.debug("Is element present {}", selector);
    try {
      return driver.findElements(selector);
    } finally {
      driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitWaitTimeout / 1000));
    }
  }
}
