/*
 * Turns a raw link into its normalized form, or into null when it fails. The link passes three
 * gates in order: HttpLinkNormalizer, then LinkChecker's configured limits, then, when obeying
 * robots is configured, the site's robots.txt rules. The robots.txt rules are checked with the
 * shared HTTP client on the calling thread's helper executor from LocalExecutor. Rejections and
 * malformed links are logged only in diagnostic mode.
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
    private final LocalExecutor executor;
    private final RobotsTxt robotsTXT;

    // short cuts to properties
    private final Boolean obeyRobots;
    private final Integer timeout;

    @Inject
    public LinkValidator(WebConfig config, LinkChecker linkChecker,
        RobotsTxt robotsTXT, CloseableHttpClient httpClient, LocalExecutor executor) {
        this.config = config;
        this.linkChecker = linkChecker;
        this.httpClient = httpClient;
        this.executor = executor;
        this.robotsTXT = robotsTXT;
        // Normalization options are read from config once, at construction. The trailing-slash,
        // query and anchor settings decide which strings LinkChecker sees and caches.
        this.linkNormalizer = new HttpLinkNormalizer(
            config.properties().documentParsingConfig().appendTrailingSlashToLinks(),
            config.properties().crawlHistoryConfig().discardLinkURLQueries(),
            config.properties().crawlHistoryConfig().discardLinkURLAnchors());

        obeyRobots = config.properties().crawlAuthenticationConfig().obeyRobots();
        timeout = config.properties().crawlPerformanceConfig().timeoutMS();
    }

    /**
     * Returns the normalized link rather than the input, so callers get the same form the checker
     * and the robots test saw. A null from the normalizer, a MalformedURLException or an
     * UnsupportedEncodingException all yield null instead of propagating.
     */
    public String validate(String link, String charSet) {
        String linkText = link;
        try {
            linkText = linkNormalizer.normalize(linkText, charSet);
            if (null == linkText) {
                if (config.diagnosticLogging())
                    logger.info("Link is invalid: {}", link);

                return null;
            }

            if (!linkChecker.isLegalLink(linkText)) {
                if (config.diagnosticLogging())
                    logger.info("Link is invalid: {}", link);
                return null;
            }

            // check 'robots.txt'
            if ((!obeyRobots || robotsTXT.isAllowed(linkText, httpClient, executor.get(), timeout))) {
                return linkText;
            } else {
                if (config.diagnosticLogging())
                    logger.info("Link is disallowed by robots.txt: {}", linkText);
                return null;
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            if (config.diagnosticLogging())
                logger.info("Link is mal-formatted: {}", link, e);

            return null;
        }
    }
}
