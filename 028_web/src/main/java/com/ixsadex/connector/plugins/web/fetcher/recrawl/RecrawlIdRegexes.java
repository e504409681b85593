package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.connector.plugins.web.config.RecrawlRulesConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class RecrawlIdRegexes implements RecrawlRule {

    /**
     * Each thread gets its own set of Matchers, because a Matcher keeps state between calls.
     */
    private final ThreadLocal<Set<Matcher>> matchers;

    public RecrawlIdRegexes(RecrawlRulesConfig config) {
        // Regexes are deduplicated and later compiled case-insensitive. They are not lower-cased,
        // which would turn an escape such as \D or \S into its opposite class.
        Set<String> regexes = config.refreshIDRegexes().stream()
                .collect(Collectors.toSet());

        this.matchers = makeThreadLocalMatchers(regexes);
    }

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        return ci.hasId() && recrawlIDRegex(ci.getId());
    }

    private boolean recrawlIDRegex(String id) {
        // Matchers contain state and aren't thread safe.
        for (Matcher m : matchers.get()) {
            // matches() needs the whole ID to match, not a substring. The first matching regex
            // ends the search.
            if (m.reset(id).matches()) {
                return true;
            }
        }
        return false;
    }

    private ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(final Set<String> regexes) {
        // Patterns compile on each thread's first call, so an invalid regex fails there rather
        // than in the constructor.
        return ThreadLocal.withInitial(() -> {
            Set<Matcher> matchers = new LinkedHashSet<>(regexes.size());
            for (String regex : regexes) {
                matchers.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(""));
            }
            return matchers;
        });
    }
}
