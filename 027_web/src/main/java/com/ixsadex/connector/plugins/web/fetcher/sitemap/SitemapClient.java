package com.ixsadex.connector.plugins.web.fetcher.sitemap;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.client.RequestExecutor;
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

/**
 * This class is responsible for fetching different sitemaps as well as parsing their content into a
 * object model, where one can derive the sitemap of a sitemap (index) or directly the urls to crawl.
 * For a reference on how to build and use sitemaps, refer to
 * <a href="https://www.sitemaps.org/protocol.html">sitemaps</a>
 */
@Slf4j
public class SitemapClient {

    private final CloseableHttpClient httpClient;
    private final RequestExecutor exec;
    private final Integer timeoutMS;
    private final Boolean infiniteTimeoutMS;
    private final String addedHeaders;
    private final SiteMapParser parser;

    @Inject
    public SitemapClient(WebConfig config, CloseableHttpClient httpClient, RequestExecutor exec) {
        this.exec = exec;
        this.httpClient = httpClient;
        this.infiniteTimeoutMS = config.properties().crawlPerformanceConfig().infiniteTimeout();
        // An infinite timeout forces timeoutMS to 0; the flag is also passed on to HttpClientUtil.
        this.timeoutMS = this.infiniteTimeoutMS ? 0 : config.properties().crawlPerformanceConfig().timeoutMS();
        this.addedHeaders = config.properties().linkDiscoveryConfig().addedHeaders();
        // Non-strict crawler-commons parsing, so listed URLs need not sit under the sitemap's own
        // path.
        this.parser = new SiteMapParser(false);
    }

    /**
     * Get all valid sitemaps as an object representation of a sitemap from a single sitemap URL. This
     * method is the main entry point for crawling sitemaps.
     *
     * <p>Note: sitemap indexes are followed, so sitemaps can be nested</p>.
     *
     * @param url the entrypoint from which sitemaps can be found
     * @return a List of the sitemaps reached from the url that are not sitemap indexes
     */
    public List<AbstractSiteMap> getSitemaps(String url) {
        // Breadth-first walk from url: indexes are expanded, and every other sitemap is returned.
        // Any failed fetch or parse aborts the whole walk with WebConnectorException.
        AbstractSiteMap sitemap;
        Set<String> visited = new HashSet<>();
        List<AbstractSiteMap> sitemaps = new ArrayList<>();
        Queue<String> urlsToVisit = new LinkedList<>();
        urlsToVisit.add(url);
        String sitemapURL;
        while ((sitemapURL = urlsToVisit.poll()) != null) {
            // Only indexes are marked visited, so index cycles end: A lists B, B lists A gives
            // fetch A, fetch B, skip A. A plain sitemap listed by two indexes is fetched and
            // returned twice.
            if (visited.contains(sitemapURL)) {
                continue;
            }
            try {
                sitemap = requestSitemap(sitemapURL);
            }
            catch (InterruptedException e) {
                // reset interruption
                Thread.currentThread().interrupt();
                throw new WebConnectorException(String.format("Could not fetch sitemap: %s", sitemapURL));
            } catch (Exception e) {
                throw new WebConnectorException(String.format("Could not fetch sitemap: %s", sitemapURL));
            }
            if (!sitemap.isIndex()) {
                sitemaps.add(sitemap);
                continue;
            }
            final Collection<AbstractSiteMap> sitemapsNew = ((SiteMapIndex) sitemap).getSitemaps();
            List<String> sitemapUrls = sitemapsNew.stream()
                    .map(s -> s.getUrl().toExternalForm())
                    .collect(Collectors.toList());
            urlsToVisit.addAll(sitemapUrls);
            visited.add(sitemapURL);
        }
        return sitemaps;
    }

    /**
     * Request a sitemap and return the contents as an object representation of the sitemap.
     *
     * @param sitemapURL entrypoint from which the sitemap can be retrieved.
     * @throws URISyntaxException    if the provided sitemapURL is not a valid URI.
     * @return an object representation of a sitemap.
     */
    private AbstractSiteMap requestSitemap(String sitemapURL) throws URISyntaxException,
            TimeoutException, InterruptedException, ExecutionException, UnknownFormatException, IOException {


        HttpGet req = new HttpGet();
        HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
        log.info("Fetching sitemap: [ {} ]", sitemapURL);
        req.setURI(new URI(sitemapURL));

        HttpContext context = new BasicHttpContext();
        HttpResponse resp = HttpClientUtil.request(httpClient, req, context, this.exec.get(),
                this.timeoutMS, this.infiniteTimeoutMS);

        String fetchedID;
        String mimeType;
        byte[] entity;
        try {
            Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
            fetchedID = (String) metadata.get("fetchedID"); // ID of the fetched content
            mimeType = (String) metadata.get("mimeType"); // used to parse the content
            // The body is fully read into memory before the connection is released, because the parser
            // works on bytes.
            entity = HttpClientUtil.readEntity(req, resp,
                    this.exec.get(), this.timeoutMS, this.infiniteTimeoutMS);
        } finally {
            req.releaseConnection(); // release connection back to pool
        }

        // mimeType picks the sitemap format. Unrecognised content raises UnknownFormatException,
        // which getSitemaps turns into WebConnectorException.
        return parser.parseSiteMap(mimeType, entity, new URL(fetchedID));
    }
}
