/*
 * Recrawl rule that accepts every input, so when it is in the rule list no input is skipped.
 */
package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

public class RecrawlAll implements RecrawlRule {

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        return true;
    }
}
