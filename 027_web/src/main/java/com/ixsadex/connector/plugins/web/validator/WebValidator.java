package com.ixsadex.connector.plugins.web.validator;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.WebFetcher;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClient;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClientResponse;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequestParam;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebValidator implements ValidationComponent {

  private static final Logger logger = LoggerFactory.getLogger(WebValidator.class);

  private final WebConfig config;
  private final WebClient client;
  private final Boolean infiniteTimeout;
  private final Integer timeout;

  @Inject
  public WebValidator(WebConfig config, WebClient client) {
    this.config = config;
    this.client = client;
    this.infiniteTimeout = config.properties().crawlPerformanceConfig().infiniteTimeout();
    // A timeout of 0 means HttpURLConnection waits without limit, so an infinite timeout is mapped
    // to 0 here and reused in fetchUrl.
    this.timeout = infiniteTimeout ? 0 : config.properties().crawlPerformanceConfig().timeoutMS();
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    logger.info("Validating connector configuration...");
    Set<ValidationError> errors = new HashSet<>();

    // Validate Selenium infrastructure if JavaScript evaluation is enabled
    logger.info("Validating Selenium infrastructure availability");
    // Selenium availability is checked before anything else, and its result decides whether the
    // remaining checks run.
    boolean seleniumValid = validateSeleniumInfrastructure(errors);
    if (!seleniumValid) {
      // A failed Selenium check returns here, so none of the link, Chrome-argument or timeout
      // checks run and only the Selenium errors are reported.
      try {
        client.close();
      } catch (IOException e) {
        throw new WebConnectorException("Failed to close WebClient", e);
      }
      return ConnectorConfigValidationResult.builder(config).withErrors(errors).build();
    }

    // Ensure secret parameters are not also defined as regular parameters
    if (config.properties().crawlAuthenticationConfig() != null &&
        config.properties().crawlAuthenticationConfig().accessTokenConfig() != null &&
        config.properties().crawlAuthenticationConfig().accessTokenConfig().requestUrl() != null) {
      // Duplicates are only checked when a token request URL is set. Matching is by exact
      // parameter name.
      List<String> params = config.properties().crawlAuthenticationConfig().accessTokenConfig().params().stream()
          .map(AccessTokenRequestParam::name)
          .collect(Collectors.toList());
      config.properties().crawlAuthenticationConfig().accessTokenConfig().secretParams().stream()
          .filter(p -> params.contains(p.name()))
          .forEach(p -> errors.add(new ValidationError("Secret Parameters", p.name(), "duplicate",
              String.format("Secret parameter %s is already defined in the parameter list", p.name()))));
    }

    List<String> startLinks = config.properties().startLinks();
    List<String> bulkStartLinkList = WebFetcher.bulkStartLinkList(config);
    List<String> sitemapURLs = config.properties().linkDiscoveryConfig().sitemapURLs();

    logger.info("Validating start links");
    List<String> linkErrors = new ArrayList<>();
    // linkErrors is cleared before each link check, so each message carries only the failures of
    // its own list. noneMatch stops at the first reachable link, so only links tried before it
    // are recorded. An empty list is not checked at all.
    if (!startLinks.isEmpty() && startLinks.stream().noneMatch(l -> checkLink(l, linkErrors))) {
      errors.add(new ValidationError("startLinks", startLinks, "invalid-url",
          "Cannot connect to any of the provided start links. Errors: " + linkErrors));
    }

    logger.info("Validating bulk start links");
    linkErrors.clear();
    if (!bulkStartLinkList.isEmpty() && bulkStartLinkList.stream().noneMatch(l -> checkLink(l, linkErrors))) {
      errors.add(new ValidationError("bulkStartLinkList", bulkStartLinkList, "invalid-url",
          "Cannot connect to any of the provided bulk start links. Errors: " + linkErrors));
    }

    logger.info("Validating sitemap URLs");
    linkErrors.clear();
    if (!sitemapURLs.isEmpty() && sitemapURLs.stream().noneMatch(l -> checkLink(l, linkErrors))) {
      errors.add(new ValidationError("sitemapURLs", sitemapURLs, "invalid-url",
          "Cannot connect to any of the provided sitemap URLs. Errors: " + linkErrors));
    }

    // Validate Chrome extra command line args format
    String chromeExtraCommandLineArgs = config.properties().javascriptEvaluationConfig().chromeExtraCommandLineArgs();
    if (StringUtils.isNotBlank(chromeExtraCommandLineArgs)) {
      // Blank input is skipped. Leading whitespace makes split return an empty first token, which
      // fails the "--" test. For example, " --a" gives ["", "--a"] and reports an error.
      String[] extraCommandLineArgs = chromeExtraCommandLineArgs.split("\\s+");
      for (String extraCommandLineArg : extraCommandLineArgs) {
        if (!StringUtils.startsWith(extraCommandLineArg, "--")) {
          errors.add(new ValidationError("chromeExtraCommandLineArgs", chromeExtraCommandLineArgs,
              "value-not-allowed", "Extra command line arguments must be of form --argname[=value]"));
        }
      }
    }

    // Validate JavaScript script timeout value
    Integer scriptTimeout = config.properties().javascriptEvaluationConfig().jsScriptTimeout();
    // Null or non-positive values skip the range check. Otherwise the value must be between 1000
    // and 300000 inclusive, so 999 is rejected and 1000 is accepted.
    if (scriptTimeout != null && scriptTimeout > 0) {
      if (scriptTimeout < 1000) {
        errors.add(new ValidationError("jsScriptTimeout", scriptTimeout,
            "value-not-allowed", "Script timeout must be at least 1000ms (1 second)"));
      } else if (scriptTimeout > 300000) {
        errors.add(new ValidationError("jsScriptTimeout", scriptTimeout,
            "value-not-allowed", "Script timeout cannot exceed 300000ms (5 minutes)"));
      }
    }

    // Validate JavaScript implicit wait timeout value
    Integer implicitWaitTimeout = config.properties().javascriptEvaluationConfig().jsImplicitWaitTimeout();
    // Null or non-positive values skip the range check. Otherwise the value must be between 100
    // and 60000 inclusive.
    if (implicitWaitTimeout != null && implicitWaitTimeout > 0) {
      if (implicitWaitTimeout < 100) {
        errors.add(new ValidationError("jsImplicitWaitTimeout", implicitWaitTimeout,
            "value-not-allowed", "Implicit wait timeout must be at least 100ms"));
      } else if (implicitWaitTimeout > 60000) {
        errors.add(new ValidationError("jsImplicitWaitTimeout", implicitWaitTimeout,
            "value-not-allowed", "Implicit wait timeout cannot exceed 60000ms (1 minute)"));
      }
    }

    try {
      // The client is closed after all link checks, so checkLink cannot be used after this point.
      // A failure to close throws instead of becoming a validation error.
      client.close();
    } catch (IOException e) {
      throw new WebConnectorException("Failed to close WebClient", e);
    }

    return ConnectorConfigValidationResult.builder(config).withErrors(errors).build();
  }

  /**
   * Check if a link URL is accessible
   *
   * @param link The URL to check
   * @param errors List to collect connection error messages
   * @return true if the link answers with an accepted status, false otherwise
   */
  private boolean checkLink(String link, List<String> errors) {
    int status;
    try {
      WebClientResponse resp = client.fetchWithRedirects(link, 0);
      status = resp.getStatus();
    } catch (Exception e) {
      logger.error("Error validating start link.", e);
      errors.add(link + " : " + e.getMessage());
      return false;
    }

    // Statuses 200 through 300 inclusive are accepted, plus 304. For example, 300 passes while 301
    // and 404 fail.
    if ((status >= 200 && status <= 300) || status == 304) {
      return true;
    } else {
      errors.add(link + " : HTTP status " + status);
      return false;
    }
  }

  /**
   * Validate Selenium infrastructure availability when JavaScript evaluation is enabled
   *
   * @param errors Set to collect validation errors
   * @return true if validation passes, false otherwise
   */
  private boolean validateSeleniumInfrastructure(Set<ValidationError> errors) {
    // Only validate if JavaScript evaluation is enabled
    if (!config.properties().javascriptEvaluationConfig().crawlJS()) {
      logger.debug("JavaScript evaluation disabled, skipping Selenium infrastructure validation");
      return true;
    }

    String seleniumHubUrl = config.properties().javascriptEvaluationConfig().seleniumHubUrl() + "/status";
    
    try {
      // Check if Selenium hub is accessible
      if (!isServiceAccessible(seleniumHubUrl)) {
        // Failing this check does not skip the node check below, so an unreachable hub usually
        // yields two errors.
        errors.add(new ValidationError("javascriptEvaluationConfig.crawlJS", true,
            "SELENIUM_HUB_UNAVAILABLE",
            "JavaScript evaluation is enabled but Selenium hub is not accessible at " + seleniumHubUrl + 
            ". Ensure Selenium hub pods are running and accessible."));
      } else {
        logger.info("Selenium hub is accessible and ready");
      }
      
    } catch (Exception e) {
      logger.warn("Error checking Selenium hub availability: {}", e.getMessage());
      errors.add(new ValidationError("javascriptEvaluationConfig.crawlJS", true,
          "SELENIUM_HUB_CHECK_FAILED",
          "Failed to check Selenium hub availability: " + e.getMessage() + 
          ". Ensure Selenium hub pods are running and network connectivity is available."));
    }

    // Check if Chrome nodes are registered with Selenium hub
    String gridApiUrl = config.properties().javascriptEvaluationConfig().seleniumHubUrl() + "/status";
    
    try {
      if (!hasChromeNodesRegistered(gridApiUrl)) {
        errors.add(new ValidationError("javascriptEvaluationConfig.crawlJS", true,
            "SELENIUM_CHROME_NODES_UNAVAILABLE",
            "JavaScript evaluation is enabled but no Chrome nodes are registered with Selenium hub. " +
            "Ensure Chrome node pods are running and have registered with the hub."));
      } else {
        logger.info("Chrome nodes are registered with Selenium hub and ready");
      }
      
    } catch (Exception e) {
      logger.warn("Error checking Chrome nodes registration: {}", e.getMessage());
      errors.add(new ValidationError("javascriptEvaluationConfig.crawlJS", true,
          "SELENIUM_CHROME_NODES_CHECK_FAILED",
          "Failed to check Chrome nodes registration with Selenium hub: " + e.getMessage() + 
          ". Ensure Chrome node pods are running and can communicate with the hub."));
    }

    // This returns false if the shared set holds any error, not only ones added here. It is
    // correct only because it runs first, while the set is still empty.
    return errors.isEmpty();
  }

  /**
   * Check if Chrome nodes are registered with the Selenium hub
   *
   * @param gridApiUrl The Selenium hub status API URL
   * @return true if Chrome nodes are registered, false otherwise
   */
  private boolean hasChromeNodesRegistered(String gridApiUrl) {
    try {
      String responseBody = fetchUrl(gridApiUrl);
      if (responseBody == null) {
        return false; // Hub is not accessible
      }
      
      // A null body from fetchUrl covers both connection failures and non-200 responses.
      return parseChromeNodeResponse(responseBody);
      
    } catch (Exception e) {
      logger.debug("Failed to check Chrome nodes registration: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Parse the Selenium hub status response to check for Chrome nodes
   *
   * @param responseBody The response from Selenium hub status API
   * @return true if Chrome nodes are available and ready, false otherwise
   */
  protected boolean parseChromeNodeResponse(String responseBody) {
    // Null, empty or whitespace-only bodies mean no usable node information.
    if (responseBody == null || responseBody.trim().isEmpty()) {
      return false;
    }
    
    // Log the response for debugging
    logger.debug("Selenium hub status response: {}", responseBody);
    
    // Convert to lowercase for case-insensitive matching
    String lowerResponse = responseBody.toLowerCase();
    
    // Look for multiple indicators of Chrome nodes
    boolean hasChromeCapability = lowerResponse.contains("\"browsername\":\"chrome\"") ||
                                  lowerResponse.contains("\"browsername\": \"chrome\"") ||
                                  lowerResponse.contains("\"browser\":\"chrome\"") ||
                                  lowerResponse.contains("chrome") ||
                                  lowerResponse.contains("\"chrome\"");
    
    // Check for ready/up status
    boolean hasReadyStatus = lowerResponse.contains("\"ready\":true") ||
                            lowerResponse.contains("\"ready\": true") ||
                            lowerResponse.contains("\"availability\":\"up\"") ||
                            lowerResponse.contains("\"availability\": \"up\"") ||
                            lowerResponse.contains("\"status\":\"up\"") ||
                            lowerResponse.contains("ready") ||
                            lowerResponse.contains("\"up\"") ||
                            lowerResponse.contains("available");
    
    // Look for any node information (not just Chrome)
    boolean hasNodeStructure = lowerResponse.contains("\"nodes\"") ||
                              lowerResponse.contains("\"slots\"") ||
                              lowerResponse.contains("\"total\":") ||
                              lowerResponse.contains("\"grid\"") ||
                              lowerResponse.contains("\"hub\"");
    
    // Any occurrence of "chrome" or "ready" anywhere in the body satisfies the broader checks
    // above. The length test counts the untrimmed body, so a body of 10 or fewer characters is
    // always rejected.
    boolean hasValidResponse = responseBody.length() > 10; // Basic sanity check
    
    logger.debug("Chrome validation - hasChromeCapability: {}, hasReadyStatus: {}, hasNodeStructure: {}, responseLength: {}", 
                hasChromeCapability, hasReadyStatus, hasNodeStructure, responseBody.length());
    
    // Require Chrome capability plus either ready status or node structure
    return hasChromeCapability && (hasReadyStatus || hasNodeStructure) && hasValidResponse;
  }

  /**
   * Check if a service URL is accessible
   *
   * @param serviceUrl The service URL to check
   * @return true if service is accessible, false otherwise
   */
  private boolean isServiceAccessible(String serviceUrl) {
    // Reachable means a 200 response whose body could be read. The body content is not inspected.
    return fetchUrl(serviceUrl) != null;
  }

  /**
   * Fetch content from a URL
   *
   * @param url The URL to fetch
   * @return The response body as string, or null if failed
   */
  protected String fetchUrl(String url) {
    try {
      URL urlObj = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
      connection.setRequestMethod("GET");
      int timeoutValue = infiniteTimeout ? 0 : timeout;
      connection.setConnectTimeout(timeoutValue);
      connection.setReadTimeout(timeoutValue);

      int responseCode = connection.getResponseCode();
      logger.debug("Service status check for {} returned: {}", url, responseCode);
      
      // Only exactly 200 counts. Any other status, 204 included, makes the caller treat the
      // service as unavailable.
      if (responseCode != 200) {
        logger.debug("Service returned non-200 response: {}", responseCode);
        connection.disconnect();
        return null;
      }

      StringBuilder response = new StringBuilder();
      // Lines are joined without separators. Substring matching sees one continuous string, read
      // in the platform default charset.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }

      return response.toString();
    } catch (IOException e) {
      logger.debug("Failed to connect to service {}: {}", url, e.getMessage());
      return null;
    }
  }
}
