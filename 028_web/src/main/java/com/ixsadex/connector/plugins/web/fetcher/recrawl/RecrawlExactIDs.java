/*
 * Recrawl rule matching inputs whose ID equals one of a fixed list, ignoring case. The constructor
 * lower-cases the IDs into a set, which drops duplicates, and each check lower-cases the input ID
 * the same way.
 */
package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class RecrawlExactIDs implements RecrawlRule {

    private final Set<String> targetIDs;

    public RecrawlExactIDs(List<String> targetIDs) {
        this.targetIDs = targetIDs.stream()
                .map(id -> id.toLowerCase(Locale.US))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        return targetIDs.contains(ci.getId().toLowerCase(Locale.US));
    }
}
