package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

/**
 * RecrawlRule implementation that indicates that a document should be recrawled if the "error" metadata
 * property exists.
 */
public class RecrawlErrors  implements RecrawlRule {

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        // The key alone decides this, whatever its value, even null or empty.
        return ci.getMetadata().containsKey("error");
    }
}
