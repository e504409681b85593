/*
 * Holds one sitemap entry's URL and last-modified time, replacing a null time with
 * LocalDateTime.MIN so comparisons never meet null.
 */
package com.ixsadex.connector.plugins.web.fetcher.sitemap;

import java.time.LocalDateTime;

public class SitemapLink {
    String url ;
    LocalDateTime lastMod;

    public SitemapLink(String url, LocalDateTime lastMod){
        this.url = url;
        if (lastMod == null) lastMod = LocalDateTime.MIN;
        this.lastMod = lastMod;
    }

    public String getUrl() {
        return url;
    }

    public LocalDateTime getLastMod() {
        return lastMod;
    }
}
