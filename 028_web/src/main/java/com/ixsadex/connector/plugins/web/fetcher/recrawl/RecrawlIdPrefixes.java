/*
 * Recrawl rule matching inputs whose ID starts with any configured prefix, ignoring case: prefixes
 * are lower-cased once in the constructor, and the ID is lower-cased on every check.
 */
package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.connector.plugins.web.config.RecrawlRulesConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class RecrawlIdPrefixes implements RecrawlRule {

    private final List<String> prefixes;

    public RecrawlIdPrefixes(RecrawlRulesConfig config) {
        this.prefixes = config.refreshIDPrefixes().stream()
                .map(p -> p.toLowerCase(Locale.US))
                .collect(Collectors.toList());
    }

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        return ci.hasId() && reCrawlIDPrefix(ci.getId());
    }

    private boolean reCrawlIDPrefix(String id) {
        return prefixes.stream()
                .anyMatch(p -> id.toLowerCase(Locale.US).startsWith(p));
    }
}
