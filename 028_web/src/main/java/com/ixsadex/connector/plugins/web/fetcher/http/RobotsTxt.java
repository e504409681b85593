/*
 * Decides whether a URL may be crawled, and paces requests to each host, according to that host's
 * robots.txt. Both isAllowed and delay build a protocol-host-port key from the URL. The first time
 * a key is seen, they fetch and parse robots.txt through addRobotsHost, then read the shared
 * robotRules cache. A host whose rules carry a positive crawl delay also gets a DelayQueue holding
 * one timed token. delay takes that token, blocking until it expires, and puts a fresh one back,
 * so concurrent callers for the same host are spaced by the delay.
 */
package com.ixsadex.connector.plugins.web.fetcher.http;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.CrawlIdConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.util.HttpClientUtil;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobotsTxt
{
    private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);
    /**
     * Only the agent name is used, to pick the matching rule group when parsing.
     */
    private final UserAgent userAgent;
    /**
     * Extra header settings applied to every robots.txt request.
     */
    private final String addedHeaders;
    /**
     * Keyed by getKey; this class never removes entries, so each host is fetched at most once per
     * instance unless a fetch was interrupted.
     */
    private final ConcurrentMap<String, BaseRobotRules> robotRules;
    /**
     * Holds an entry only for hosts whose crawl delay is positive; between callers each queue
     * holds a single pending token.
     */
    private final ConcurrentMap<String, DelayQueue<RobotsDelayed>> delayedHosts;

    @Inject
    public RobotsTxt(WebConfig config) {
        final CrawlIdConfig idConfig = config.properties().crawlIdConfig();
        this.userAgent = new UserAgent(idConfig.userAgentName(), idConfig.userAgentEmail(), idConfig.userAgentWebAddr());
        this.robotRules = new ConcurrentHashMap<>();
        this.delayedHosts = new ConcurrentHashMap<>();
        this.addedHeaders = config.properties().linkDiscoveryConfig().addedHeaders();
    }

    public boolean isAllowed(final String absURL, final HttpClient client, final ExecutorService executor, final int timeoutMS) throws MalformedURLException {
        URL url = new URL(absURL);
        String key = getKey(url);

        // Unlocked fast path; addRobotsHost checks again under its lock, so two threads missing
        // here still cause one fetch.
        if (!robotRules.containsKey(key)) {
            addRobotsHost(url, client, executor, timeoutMS);
        }

        // Every handled outcome of addRobotsHost stores a rule for the key, including fetch
        // errors, which store DENY-ALL. An interrupted fetch stores nothing and is denied here.
        final BaseRobotRules rules = robotRules.get(key);
        return null != rules && rules.isAllowed(url.toExternalForm());
    }

    /**
     * Returns at once for hosts without a crawl delay. With a 2000 ms delay, the first caller
     * waits until the token made at parse time expires, then adds a token expiring 2000 ms later
     * for the next caller.
     */
    public void delay(final String absURL, final HttpClient client, final ExecutorService executor, final int timeoutMS) throws InterruptedException, MalformedURLException {
        URL url = new URL(absURL);
        String key = getKey(url);

        if (!robotRules.containsKey(key)) {
            addRobotsHost(url, client, executor, timeoutMS);
        }

        if (delayedHosts.containsKey(key)) {
            final long delay = robotRules.get(key).getCrawlDelay();
            LOG.info("Waiting {}ms per the crawl-delay in robots.txt for {}...", delay, key);
            // Wait on the queue until our front-most element is available
            boolean taken = false;

            while (!taken) {
                // take blocks until the head token's getDelay is zero or negative.
                delayedHosts.get(key).take();
                taken = true;
            }

            // Add back in a new entry for the next client waiting for our host
            delayedHosts.get(key).add(new RobotsDelayed(delay));
        }
    }

    /**
     * Synchronized on the instance, so robots.txt fetches for all hosts run one at a time; the
     * repeated containsKey check keeps a second thread from fetching a key another thread just
     * stored.
     */
    private synchronized void addRobotsHost(final URL absURL, final HttpClient client, final ExecutorService executor, final int timeoutMS) {
        String key = getKey(absURL);

        if (!robotRules.containsKey(key)) {
            final int status;
            final HttpGet req = new HttpGet();
            HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);

            try {
                LOG.info("Fetching robots.txt for {}...", key);
                req.setURI(new URL(key + "/robots.txt").toURI());
                final HttpContext context = new HttpClientContext();
                final HttpResponse resp = HttpClientUtil.request(client, req, context, executor, timeoutMS);
                status = resp.getStatusLine().getStatusCode();

                // Only 2xx and 304 go on to parsing. A 404 means no robots.txt and allows
                // everything; any other status, such as 403 or 500, denies everything.
                if (status < 200 || ( status >= 300 && status != 304)) {
                    switch (status) {
                        case 404:
                            LOG.warn("{} has no robots.txt, status={}, defaulting to ALLOW-ALL", key, status);
                            robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_ALL));
                            break;
                        default:
                            LOG.warn("Failed to retrieve robots.txt for {}, status={}, defaulting to DENY-ALL", key, status);
                            robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
                    }

                    return;
                }

                final String mimeType = (String) HttpClientUtil.parseResponseMetadata(req, resp, context).get("mimeType");
                // Absent attribute means redirect count is unknown and the MIME check below is
                // skipped.
                final Integer redirects = (Integer)context.getAttribute("redirect-count");

                // Only a redirected response with a non-text/plain type is rejected; a direct
                // response of any type is still parsed.
                if (null != mimeType && !mimeType.equals("text/plain") && null != redirects && redirects > 0) {
                    LOG.warn("Redirected to a non-parseable robots.txt MIME-type for {}: '{}'; defaulting to DENY-ALL", key, mimeType);
                    robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
                    return;
                }

                final byte[] robotsTxt = HttpClientUtil.readEntity(req, resp, executor, timeoutMS);
                final BaseRobotRules brr = new SimpleRobotRulesParser().parseContent(req.getURI().toString(), robotsTxt, mimeType, userAgent.getAgentName());

                // The queue is stored before the rules, so once delay sees the key in robotRules
                // its queue is already present.
                if (brr.getCrawlDelay() > 0) {
                    DelayQueue<RobotsDelayed> dq = new DelayQueue<>();
                    dq.add(new RobotsDelayed(brr.getCrawlDelay()));
                    delayedHosts.put(key, dq);
                }

                robotRules.put(key, brr);
            } catch (MalformedURLException | URISyntaxException e) {
                LOG.warn("Failed to formulate a robots.txt URL for {}, defaulting to DENY-ALL", key, e);
                robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while fetching robots.txt for {}", key, e);
                Thread.currentThread().interrupt();
            } catch (TimeoutException | ExecutionException e) {
                LOG.warn("Failed to fetch robots.txt for {}, defaulting to DENY-ALL", key, e);
                robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                req.releaseConnection();
            }
        }
    }

    private static String getKey(final URL url) {
        return url.getProtocol() + "://"
                + url.getHost() + ":"
                + (-1 == url.getPort() ? url.getDefaultPort() : url.getPort());
    }

    /**
     * Token that becomes available at a fixed wall-clock millisecond; ordering by that time lets
     * the queue hand out the earliest one.
     */
    private static class RobotsDelayed implements Delayed {
        private long start;

        public RobotsDelayed(final long delay) {
            this.start = System.currentTimeMillis() + delay;
        }

        @Override
        public long getDelay(final TimeUnit unit) {
            // Turns negative once the start time passes, which is what lets take return.
            return unit.convert(start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(final Delayed o) {
            if (this.start < ((RobotsDelayed) o).start) {
                return -1;
            }

            if (this.start > ((RobotsDelayed) o).start) {
                return 1;
            }

            return 0;
        }
    }

}
