package com.ixsadex.connector.plugins.web.fetcher.sitemap;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.client.LinkChecker;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * When crawling with sitemaps, we still only want to fetch links that have
 * in the config defined domains and url patterns.
 * This class is responsible for parsing (and validating) the content of the sitemaps
 * to a map structure of URLs (with their corresponding lastMod date).
 *
 * <p>Note, the links are loaded once and then kept for the lifetime of the object</p>.
 */
@Slf4j
public class SitemapLinks {
    private final SitemapClient client;
    private final LinkChecker linkChecker;
    private final WebConfig config;
    /**
     * Keyed by URL; when several sitemaps list the same URL, the last one read wins.
     */
    private final Map<String, SitemapLink> linkMap = new HashMap<>();
    private volatile boolean initialized;

    @Inject
    public SitemapLinks(WebConfig config, SitemapClient client, LinkChecker linkChecker) {
        this.config = config;
        this.client = client;
        this.linkChecker = linkChecker;
    }

    /**
     * Loads all sitemaps once under the lock. Everything is fetched before any link is stored, so
     * a fetch failure leaves the map empty and the next call retries. The returned map is the live
     * internal one.
     */
    public synchronized Map<String, SitemapLink> getAllLinks() {
        if (initialized) {
            return this.linkMap;
        }
        final List<String> sitemapUrls = this.config.properties().linkDiscoveryConfig().sitemapURLs();
        final List<AbstractSiteMap> sitemaps = new ArrayList<>();
        sitemapUrls.forEach(u -> sitemaps.addAll(this.client.getSitemaps(u)));
        getAllLinks(sitemaps).forEach(link -> this.linkMap.put(link.getUrl(), link));
        this.initialized = true;
        return this.linkMap;
    }

    /**
     * lastEmitted is in epoch seconds. Links missing from the sitemaps are never unmodified, and
     * neither are links without lastmod, because they get MAX.
     */
    public boolean isUnmodified(String id, long lastEmitted) {
        final LocalDateTime lastEmittedDate = toLocalDateTiem(lastEmitted);
        final SitemapLink link = getAllLinks().get(id);
        return link != null && lastEmittedDate.isAfter(link.getLastMod());
    }

    /**
     * Keeps only links changed strictly after lastCrawlTime (epoch seconds); links without lastmod
     * (MAX) are always included.
     */
    public Set<SitemapLink> getLinks(long lastCrawlTime) {
        final LocalDateTime lastCrawlTimeDate = toLocalDateTiem(lastCrawlTime);
        return getAllLinks().values()
                .stream()
                .filter(l -> l.getLastMod().isAfter(lastCrawlTimeDate))
                .collect(Collectors.toSet());
    }

    @Nonnull
    private static LocalDateTime toLocalDateTiem(long lastCrawlTime) {
        // Reads the value as seconds, not milliseconds; 60 gives 1970-01-01T00:01.
        return LocalDateTime.ofEpochSecond(lastCrawlTime, 0, ZoneOffset.UTC);
    }

    /**
     * Responsible for building a list of links from sitemaps together with the
     * lastMod date.
     *
     * @param siteMap the sitemap object, containing the links
     * @return a list of all links in the sitemap accepted by the link checker
     */
    private List<SitemapLink> getLinks(SiteMap siteMap) {
        final String sitemapUrl = siteMap.getUrl().toExternalForm();
        return siteMap.getSiteMapUrls()
                .stream()
                .map(l -> new SitemapLink(
                                l.getUrl().toExternalForm(),
                                toLocalDateTime(l.getLastModified()),
                                sitemapUrl))
                .filter(l -> this.linkChecker.isLegalLink(l.getUrl()))
                .collect(Collectors.toList());
    }

    @Nonnull
    private static LocalDateTime toLocalDateTime(Date date) {
        if (date == null) {
            // A missing lastmod becomes MAX, so the link always counts as modified.
            return LocalDateTime.MAX;
        }
        return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
    }

    private Set<SitemapLink> getAllLinks(List<AbstractSiteMap> sitemaps) {
        Set<SitemapLink> sitemapLinks = new LinkedHashSet<>();
        for (AbstractSiteMap siteMap : sitemaps) {
            log.info("Adding all URLs from sitemaps");
            // The cast holds because SitemapClient.getSitemaps never returns sitemap indexes.
            sitemapLinks.addAll(getLinks((SiteMap) siteMap));
        }
        return sitemapLinks;
    }

    /**
     * Checks whether a link is available in the sitemap
     * @param link String with a url
     * @return boolean if url is found in sitemaps
     */
    public boolean hasLink(String link) {
        // Scans every link's URL; StringUtils.equals also handles a null link.
        return getAllLinks().values()
                .stream()
                .anyMatch(s -> StringUtils.equals(s.getUrl(), link));
    }
}
