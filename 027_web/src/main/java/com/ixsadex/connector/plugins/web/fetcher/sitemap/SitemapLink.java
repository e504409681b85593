package com.ixsadex.connector.plugins.web.fetcher.sitemap;

import java.time.LocalDateTime;

/**
 * A link discovered from a sitemap containing a URL
 * and the `last_modified` date of the link in the sitemap.
 */
public class SitemapLink {
    /**
     * A sitemap entry: its URL, its lastmod date, and the URL of the sitemap that listed it.
     */
    String url;
    LocalDateTime lastMod;
    private final String parent;

    public String getParent() {
        return parent;
    }

    public SitemapLink(String url, LocalDateTime lastMod, String parent) {

        this.url = url;
        // assigning some robust defaults
        // if the sitemap does not provide any information
        // about the links last modified date
        if(lastMod == null){
            // A null date becomes MIN, so the link counts as older than any time. SitemapLinks
            // passes MAX for missing dates, so this applies only to other callers.
            lastMod = LocalDateTime.MIN;
        }
        this.lastMod = lastMod;
        this.parent = parent;
    }

    public String getUrl() {
        return url;
    }

    public LocalDateTime getLastMod() {
        return lastMod;
    }
}
