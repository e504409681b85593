/*
 * Builds a map from URL to SitemapLink for every legal entry in the configured sitemaps and
 * answers crawl questions against it. getAllLinks fetches lazily on first use and caches the
 * result behind initialized. Every other public method goes through it, so whichever is called
 * first triggers the network fetches. Times are epoch seconds compared as UTC local times.
 */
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class SitemapLinks {
    private final SitemapClient client;
    private final LinkChecker linkChecker;
    private final WebConfig config;
    private Map<String, SitemapLink> linkMap;
    /**
     * Set only after linkMap is fully built, so if a fetch throws it stays false and the next call
     * rebuilds from scratch.
     */
    boolean initialized;
    @Inject
    public SitemapLinks(WebConfig config,
                        SitemapClient client, LinkChecker linkChecker) {
        this.config = config;
        this.client = client;
        this.linkChecker = linkChecker;
    }


    public Map<String, SitemapLink> getAllLinks() {
        if (initialized) return linkMap;
        linkMap = new HashMap<>();
        List<String> sitemapUrls = config.properties().linkDiscoveryConfig().sitemapURLs();
        List<AbstractSiteMap> sitemaps = new ArrayList<>();

        sitemapUrls.forEach(u -> {
            sitemaps.addAll(client.getSitemaps(u));
        });

        // SitemapLink does not override equals, so the set keeps every entry; when two entries
        // share a URL, the later put wins.
        getAllLinks(sitemaps).forEach(link ->
                linkMap.put(link.getUrl(), link));

        initialized = true;
        return linkMap;
    }

    public boolean isUnmodified(String id, long lastEmitted) {
        LocalDateTime lastEmittedDate = toLocalDateTiem(lastEmitted);
        SitemapLink link = getAllLinks().get(id);
        // The result is true only for a known link whose emit time is strictly after its lastMod.
        // Entries without a lastmod carry LocalDateTime.MAX, so they are never reported
        // unmodified.
        return link != null && lastEmittedDate.isAfter(link.getLastMod());
    }

    public Set<String> getLinks(long lastCrawlTime) {

        LocalDateTime lastCrawlTimeDate = toLocalDateTiem(lastCrawlTime);

        // Entries without a lastmod carry LocalDateTime.MAX and so pass this filter for any crawl
        // time.
        return getAllLinks().values().stream()
                .filter(l -> l.getLastMod().isAfter(lastCrawlTimeDate))
                .map(SitemapLink::getUrl)
                .collect(Collectors.toSet());
    }

    @NotNull
    private static LocalDateTime toLocalDateTiem(long lastCrawlTime) {
        // The argument is read as seconds since the epoch, not milliseconds.
        return LocalDateTime.ofEpochSecond(lastCrawlTime, 0, ZoneOffset.UTC);
    }


    private List<SitemapLink> getLinks(SiteMap siteMap) {

        // Links are filtered after conversion, so entries the LinkChecker rejects never reach
        // linkMap.
        return siteMap.getSiteMapUrls().stream()
                .map(l -> new SitemapLink(l.getUrl().toExternalForm(), toLocalDateTime(l.getLastModified())))
                .filter(l -> linkChecker.isLegalLink(l.getUrl()))
                .collect(Collectors.toList());
    }

    @NotNull
    private static LocalDateTime toLocalDateTime(Date date) {
        // A missing lastmod becomes MAX, which makes the entry always count as changed.
        if (date == null) return LocalDateTime.MAX;
        return LocalDateTime.ofInstant(
                date.toInstant(),
                ZoneOffset.UTC
        );
    }

    private Set<SitemapLink> getAllLinks(List<AbstractSiteMap> sitemaps) {
        Set<SitemapLink> sitemapLinks = new LinkedHashSet<>();
        for(AbstractSiteMap siteMap : sitemaps) {
            log.info("Adding all URLs from sitemaps");
            // The cast relies on SitemapClient.getSitemaps returning only non-index sitemaps.
            sitemapLinks.addAll(getLinks((SiteMap) siteMap));
        }
        return sitemapLinks;
    }

    public boolean hasLink(String link) {
        // The scan compares URLs by value; because the map keys are those same URLs, it gives the
        // same answer as a key lookup.
        return getAllLinks().values()
                .stream()
                .anyMatch(s -> StringUtils.equals(s.getUrl(), link));
    }
}
