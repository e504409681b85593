/*
 * Collects the recrawl rules enabled in the web config and decides for each input whether fetching
 * may be skipped. The constructor adds one rule per enabled setting; shouldSkip then asks each
 * rule in turn and skips the input only when none asks for a recrawl.
 */
package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.RecrawlRulesConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.WebFetcher;
import com.ixsadex.connector.plugins.web.fetcher.script.DefaultScriptRunnerProvider;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapLinks;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RecrawlRules {

    /**
     * Order only changes which rule answers first, because the result is the OR of all rules. With
     * no rules enabled, every input is skipped.
     */
    List<RecrawlRule> rules = new ArrayList<>();

    @Inject
    public RecrawlRules(WebConfig config, SitemapLinks sitemapLinks) {
        RecrawlRulesConfig recrawlRulesConfig = config.properties().recrawlRulesConfig();

        if (!recrawlRulesConfig.refreshIDRegexes().isEmpty()) {
            rules.add(new RecrawlIdRegexes(recrawlRulesConfig));
        }
        if (!recrawlRulesConfig.refreshIDPrefixes().isEmpty()) {
            rules.add(new RecrawlIdPrefixes(recrawlRulesConfig));
        }
        if (StringUtils.isNotBlank(recrawlRulesConfig.refreshScript())) {
            rules.add(new RecrawlScript(recrawlRulesConfig, new DefaultScriptRunnerProvider().get()));
        }
        if (recrawlRulesConfig.refreshErrors()) {
            rules.add(new RecrawlErrors());
        }
        if (Boolean.TRUE.equals(recrawlRulesConfig.sitemapIncrementalCrawling())) {
            rules.add(new RecrawlSitemap(sitemapLinks));
        }
        // Zero counts as enabled, and RecrawlAge then refetches anything fetched at or before now;
        // -1 or below turns the age rule off.
        if (recrawlRulesConfig.refreshOlderThan() > -1) {
            rules.add(new RecrawlAge(recrawlRulesConfig.refreshOlderThan()));
        }
        if (recrawlRulesConfig.refreshStartLinks()) {
            List<String> startlinks = config.properties().startLinks();
            // Bulk start links are added into the list the config returns, and the combined list
            // is matched by exact ID.
            startlinks.addAll(WebFetcher.bulkStartLinkList(config));
            rules.add(new RecrawlExactIDs(startlinks));
        }
        if (recrawlRulesConfig.refreshAll()) {
            rules.add(new RecrawlAll());
        }
    }

    public boolean shouldSkip(FetchInput input) {

        return !shouldRecrawl(input, rules);
    }

    /**
     * Returns on the first rule that says true, so later rules, including script calls, are not
     * run for that input.
     */
    private boolean shouldRecrawl(FetchInput input, List<RecrawlRule> rules) {
        for (RecrawlRule rule : rules) {
            if (rule.shouldRecrawl(input)) {
                return true;
            }
        }
        return false;
    }
}
