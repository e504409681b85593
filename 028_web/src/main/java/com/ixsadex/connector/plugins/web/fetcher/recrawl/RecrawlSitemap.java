/*
 * Recrawl rule for incremental sitemap crawling: an input is refetched only when its ID is a
 * sitemap link and the sitemap links do not report it as unmodified since its lastEmitted value,
 * which defaults to 0.
 */
package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapLinks;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

public class RecrawlSitemap implements RecrawlRule {

    SitemapLinks sitemapLinks;

    public RecrawlSitemap(SitemapLinks links) {
        this.sitemapLinks = links;
    }

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        return sitemapLinks.getAllLinks().containsKey(ci.getId()) &&
                !sitemapLinks.isUnmodified(ci.getId(), (long)ci.getMetadata().getOrDefault("lastEmitted", 0L));
    }

}
