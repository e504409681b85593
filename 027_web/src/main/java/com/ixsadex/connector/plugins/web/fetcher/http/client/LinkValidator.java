/*
 * Checks whether a discovered link may be crawled. It normalizes the link, applies the include,
 * exclude and tree rules, and then, if enabled, consults robots.txt. It returns the normalized
 * link, or null when any step rejects it.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.HttpLinkNormalizer;
import com.ixsadex.connector.plugins.web.fetcher.http.RobotsTxt;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkValidator {
  private static final Logger logger = LoggerFactory.getLogger(LinkValidator.class);

  private final HttpLinkNormalizer linkNormalizer;
  private final WebConfig config;
  private final LinkChecker linkChecker;
  private final CloseableHttpClient httpClient;
  private final RequestExecutor executor;
  private final RobotsTxt robotsTXT;
  /**
   * Boxed but always set from the config, and unboxed in validate.
   */
  private final Boolean obeyRobots;
  private final Integer timeout;
  private final Boolean infiniteTimeout;



  @Inject
  public LinkValidator(
    WebConfig config, LinkChecker linkChecker, RobotsTxt robotsTXT,
    CloseableHttpClient httpClient, RequestExecutor executor) {
    this.config = config;
    this.linkChecker = linkChecker;
    this.httpClient = httpClient;
    this.executor = executor;
    this.robotsTXT = robotsTXT;

    this.linkNormalizer = new HttpLinkNormalizer(
      config.properties().documentParsingConfig().appendTrailingSlashToLinks(),
      config.properties().crawlHistoryConfig().discardLinkURLQueries(),
      config.properties().crawlHistoryConfig().discardLinkURLAnchors()
    );

    this.obeyRobots = config.properties().crawlAuthenticationConfig().obeyRobots();

    this.infiniteTimeout = config.properties().crawlPerformanceConfig().infiniteTimeout();
    // With infinite timeout the robots.txt lookup gets 0; otherwise it gets the configured
    // milliseconds.
    this.timeout = infiniteTimeout ? 0 : config.properties().crawlPerformanceConfig().timeoutMS();

  }


  /**
   * Returns null on four outcomes: normalization yields null, the link is illegal, robots.txt
   * disallows it, or normalization throws. A reason is logged only under diagnostic logging.
   */
  public String validate(final String link, final String charSet) {
    String linkText = link;
    try {
      linkText = this.linkNormalizer.normalize(linkText, charSet);

      if (null == linkText) {
        if (config.diagnosticLogging()) {
          logger.info("Link is invalid: {}", link);
        }
        return null;
      }

      // Runs on the normalized text, so the link caches and regexes see the same form that is
      // returned. This local check comes before the robots.txt lookup, which needs the HTTP client
      // and a fresh executor.
      if (!this.linkChecker.isLegalLink(linkText)) {
        if (config.diagnosticLogging()) {
          logger.info("Link is invalid: {}", link);
        }
        return null;
      }

      else if (this.obeyRobots && !this.robotsTXT.isAllowed(linkText, this.httpClient, this.executor.get(), this.timeout)) {
        if (config.diagnosticLogging()) {
          // Unlike the other messages, this one logs the normalized link rather than the original.
          logger.info("Link is disallowed by robots.txt: {}", linkText);
        }

        return null;
      }

    } catch (MalformedURLException | UnsupportedEncodingException e) {
      if (config.diagnosticLogging()) {
        logger.info("Link is mal-formatted: {}", link, e);
      }
      return null;
    }

    return linkText;
  }
}
