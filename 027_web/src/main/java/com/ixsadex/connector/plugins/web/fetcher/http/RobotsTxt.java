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

/**
 * This class handles the retrieval of the robots.txt files from hosts and
 * interpreting and caching the rules.
 */
public class RobotsTxt {
  private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);
  private final UserAgent userAgent;
  private final String addedHeaders;
  private final ConcurrentMap<String, BaseRobotRules> robotRules;
  /**
   * Only hosts whose robots.txt gives a positive crawl-delay have an entry. Each queue holds a
   * single token.
   */
  private final ConcurrentMap<String, DelayQueue<RobotsDelayed>> delayedHosts;

  @Inject
  public RobotsTxt(WebConfig config) {
    CrawlIdConfig idConfig = config.properties().crawlIdConfig();
    userAgent = new UserAgent(idConfig.userAgentName(),
        idConfig.userAgentEmail(), idConfig.userAgentWebAddr());
    robotRules = new ConcurrentHashMap<>();
    delayedHosts = new ConcurrentHashMap<>();
    addedHeaders = config.properties().linkDiscoveryConfig().addedHeaders();
  }

  public boolean isAllowed(String absURL, HttpClient client, ExecutorService executor, int timeoutMS) throws MalformedURLException {
    URL url = new URL(absURL);
    String key = getKey(url);

    // This unlocked check is only a fast path. addRobotsHost checks again under the lock.
    if (!robotRules.containsKey(key)) {
      addRobotsHost(url, client, executor, timeoutMS);
    }

    // Each handled outcome of addRobotsHost stores a rule for this key, except an interrupted
    // fetch, which stores nothing and is denied here.
    BaseRobotRules rules = robotRules.get(key);
    return null != rules && rules.isAllowed(url.toExternalForm());
  }

  /**
   * Waits for the crawl-delay given in the robots.txt of the URL's host, fetching
   * the robots.txt first if its rules are not cached yet.
   * @param client the HttpClient to use
   */
  public void delay(String absURL, HttpClient client, ExecutorService executor, int timeoutMS) throws InterruptedException, MalformedURLException {
    URL url = new URL(absURL);
    String key = getKey(url);

    if (!robotRules.containsKey(key)) {
      // Set the crawl-delay
      addRobotsHost(url, client, executor, timeoutMS);
    }

    // Hosts without a crawl-delay return at once.
    if (delayedHosts.containsKey(key)) {
      long delay = robotRules.get(key).getCrawlDelay();
      LOG.info("Waiting {}ms per the crawl-delay in robots.txt for {}...", delay, key);

      boolean taken = false;
      while (!taken) {
        // Wait until our host is taken off the queue
        delayedHosts.get(key).take();
        taken = true;
      }

      // re-add with new delay
      delayedHosts.get(key).add(new RobotsDelayed(delay));
    }
  }

  /**
   * Fetches and caches the robots.txt rules for the URL's host. Synchronized so that only one
   * thread fetches the rules of a host; threads waiting on the lock then find them already cached.
   */
  private synchronized void addRobotsHost(URL absURL, HttpClient client, ExecutorService executor, int timeoutMS) {
    String key = getKey(absURL);
    if (robotRules.containsKey(key)) {
      // our work was done while we were waiting on the lock
      return;
    }

    HttpGet req = new HttpGet();
    HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
    try {
      LOG.info("Fetching robots.txt for {}...", key);
      req.setURI((new URL(key + "/robots.txt")).toURI());
      HttpContext context = new HttpClientContext();
      HttpResponse resp = HttpClientUtil.request(client, req, context, executor, timeoutMS);
      int status = resp.getStatusLine().getStatusCode();
      // 304 is treated like a 2xx and parsed below.
      if ((status < 200 || status >= 300) && status != 304) {
        switch (status) {
          // A missing robots.txt allows everything. Any other error status denies everything.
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

      String mimeType = (String) HttpClientUtil.parseResponseMetadata(req, resp, context).get("mimeType");
      Integer redirects = (Integer) context.getAttribute("redirect-count");
      // Only a redirect that ends at a non-text/plain type is rejected. A non-text/plain type
      // served without a redirect is still parsed.
      if (null != mimeType && !mimeType.equals("text/plain") && null != redirects && redirects > 0) {
        LOG.warn("Redirected to a non-parseable robots.txt MIME-type for {}: '{}'; defaulting to DENY-ALL", key, mimeType);
        robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
      } else {
        byte[] robotsTxt = HttpClientUtil.readEntity(req, resp, executor, timeoutMS);
        SimpleRobotRulesParser parser = new SimpleRobotRulesParser();
        BaseRobotRules brr = parser.parseContent(req.getURI().toString(), robotsTxt, mimeType, this.userAgent.getAgentName());
        if (brr.getCrawlDelay() > 0) {
          DelayQueue<RobotsDelayed> dq = new DelayQueue<>();
          // The first token expires one crawl-delay after the rules were fetched. The queue treats
          // the delay as milliseconds.
          dq.add(new RobotsDelayed(brr.getCrawlDelay()));
          delayedHosts.put(key, dq);
        }
        // Stored after the queue, so a caller that sees the rules cached also finds the queue.
        robotRules.put(key, brr);
      }
    } catch (MalformedURLException | URISyntaxException e) {
      LOG.warn("Failed to formulate a robots.txt URL for {}, defaulting to DENY-ALL", key, e);
      robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
    } catch (TimeoutException | ExecutionException e) {
      LOG.warn("Failed to fetch robots.txt for {}, defaulting to DENY-ALL", key, e);
      robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE));
    } catch (InterruptedException e) {
      LOG.warn("Interrupted while fetching robots.txt for {}", key, e);
      // Restores the interrupt flag so callers can still see the interruption. No rule is stored,
      // so the next link of this host fetches robots.txt again.
      Thread.currentThread().interrupt();
    } finally {
      // Runs on every path, including the early return for error statuses.
      req.releaseConnection();
    }
  }

  private static String getKey(URL url) {
    return url.getProtocol() + "://" + url.getHost() + ":" + (-1 == url.getPort() ? url.getDefaultPort() : url.getPort());
  }

  /**
   * A queue token that becomes available once the given number of milliseconds has passed since it
   * was created.
   */
  private static class RobotsDelayed implements Delayed {
    private long start;

    public RobotsDelayed(long delay) {
      this.start = System.currentTimeMillis() + delay;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(this.start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
      // Casts without checking because the queues only ever hold RobotsDelayed tokens.
      if (this.start < ((RobotsDelayed)o).start) {
        return -1;
      } else if (this.start > ((RobotsDelayed)o).start) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
