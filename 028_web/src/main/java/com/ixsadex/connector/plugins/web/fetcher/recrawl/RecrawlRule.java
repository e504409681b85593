package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

/**
 * A document is refetched if any configured rule returns true for it.
 */
public interface RecrawlRule {

    /**
     * @param input - The FetchInput to test
     * @return - Returns true if the content identified by the item should be re-fetched.
     */
    boolean shouldRecrawl(FetchInput input);
}
