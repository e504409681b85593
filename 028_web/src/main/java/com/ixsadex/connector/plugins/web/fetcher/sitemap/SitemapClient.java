/*
 * Fetches sitemaps over HTTP and expands sitemap indexes breadth-first into a flat list of plain
 * sitemaps. getSitemaps drives a queue of URLs and calls requestSitemap for each one.
 * requestSitemap sends a GET carrying the configured extra headers through the injected client and
 * executor, bounded by the configured timeout. It then hands the body, MIME type and fetched URL
 * to a crawler-commons parser. Any failure while fetching or parsing ends the whole walk with a
 * WebConnectorException, and sitemaps gathered so far are not returned.
 */
package com.ixsadex.connector.plugins.web.fetcher.sitemap;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.client.LocalExecutor;
import com.ixsadex.connector.plugins.web.util.HttpClientUtil;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;
import crawlercommons.sitemaps.UnknownFormatException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@Slf4j
public class SitemapClient {
    private final CloseableHttpClient httpClient;
    private final LocalExecutor exec;
    private final Integer timeoutMS;
    private final String addedHeaders;
    private final SiteMapParser parser;

    @Inject
    public SitemapClient(WebConfig config,
                         CloseableHttpClient httpClient,
                         LocalExecutor exec) {
        this.exec = exec;
        this.httpClient = httpClient;

        timeoutMS = config.properties().crawlPerformanceConfig().timeoutMS();
        addedHeaders = config.properties().linkDiscoveryConfig().addedHeaders();

        // The false argument turns off the parser's strict mode.
        parser = new SiteMapParser(false);
    }

    /**
     * Fetches the sitemap at the given URL, following sitemap indexes.
     *
     * @param url sitemap or sitemap index URL
     * @return all non-index sitemaps reached from the URL
     */
    public List<AbstractSiteMap> getSitemaps(String url) {
        // Only index URLs are recorded as visited (see the else branch). This is what stops an
        // index that lists itself, or a cycle of indexes, from looping; a plain sitemap URL
        // reached twice is fetched and added each time.
        Set<String> visited = new HashSet<>();
        List<AbstractSiteMap> sitemaps = new ArrayList<>();

        Queue<String> urlsToVisit = new LinkedList<>();
        urlsToVisit.add(url);

        String sitemapURL;
        // poll takes from the head while child URLs go to the tail, so the walk is breadth-first.
        // For example, root index A listing B and C gives the queue [B, C], and B's children are
        // queued after C.
        while ((sitemapURL = urlsToVisit.poll()) != null) {
            if(visited.contains(sitemapURL)) {
                continue;
            }

            AbstractSiteMap sitemap;
            try {
                sitemap = requestSitemap(sitemapURL);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting to the unchecked exception, so
                // code further up can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new WebConnectorException(String.format("Could not fetch sitemap: %s", sitemapURL));
            } catch (Exception e) {
                throw new WebConnectorException(String.format("Could not fetch sitemap: %s", sitemapURL));
            }

            if (!sitemap.isIndex()) {
                sitemaps.add(sitemap);
            } else {
                Collection<AbstractSiteMap> sitemapsNew = ((SiteMapIndex) sitemap).getSitemaps();

                // Children are reduced to their external-form strings so they match the string
                // keys held in visited.
                List<String> sitemapUrls = sitemapsNew.stream()
                        .map(s -> s.getUrl().toExternalForm())
                        .collect(Collectors.toList());

                urlsToVisit.addAll(sitemapUrls);
                visited.add(sitemapURL);
            }
        }
        return sitemaps;
    }

    private AbstractSiteMap requestSitemap(String sitemapURL) throws URISyntaxException, TimeoutException, InterruptedException, ExecutionException, UnknownFormatException, IOException {
        HttpGet req = new HttpGet();
        HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);

        log.info("Fetching sitemap: [ {} ]", sitemapURL);

        req.setURI(new URI(sitemapURL));

        // The same context is passed to the request and to parseResponseMetadata, so the metadata
        // describes this exchange only.
        HttpContext context = new BasicHttpContext();
        try {
        // timeoutMS is passed both to the request and to the body read below.
        HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
        Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
        String fetchedID = (String) metadata.get("fetchedID");
        String mimeType = (String) metadata.get("mimeType");
        byte[] entity = HttpClientUtil.readEntity(req, resp, exec.get(), timeoutMS);
        // The parser is told the sitemap lives at the URL recorded as fetchedID, not at the
        // requested URL. new URL throws MalformedURLException, an IOException, if that value is
        // not a valid URL.
        return parser.parseSiteMap(mimeType, entity, new URL(fetchedID));
        } finally {
            // Releasing in finally frees the connection whether parsing succeeded or threw.
            req.releaseConnection();
        }
    }
}
