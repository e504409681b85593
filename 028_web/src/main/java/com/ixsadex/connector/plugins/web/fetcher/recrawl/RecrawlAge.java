package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import lombok.extern.slf4j.Slf4j;

/**
 * RecrawlRule implementation that indicates that a document should be recrawled if it was last
 * fetched more than a certain number of seconds in the past.
 */
@Slf4j
public class RecrawlAge implements RecrawlRule {

    private final long fetchedDateThreshold;

    /**
     * Create an instance of this class with the specified threshold.
     * @param olderThanSeconds The number of seconds age.  Any document that was last fetched longer than this time in the
     *                         past will be recrawled.
     */
    public RecrawlAge(int olderThanSeconds) {
        // The threshold is in epoch seconds, fixed at construction and clamped at 0. Example: now
        // 1,000,000 s with olderThanSeconds 3600 gives 996,400.
        this.fetchedDateThreshold = Math.max(0L, System.currentTimeMillis() / 1000 - olderThanSeconds);
        log.info("Max last-fetched-date to trigger a refresh: {}",
                LocalDateTime.ofInstant(Instant.ofEpochMilli(fetchedDateThreshold * 1000),
                        ZoneId.systemDefault()));
    }

    @Override
    public boolean shouldRecrawl(FetchInput ci) {
        // lastFetched is in epoch seconds and must be stored as a Long. A missing value counts as
        // 0, so that document is always recrawled.
        long lastFetched = (long) ci.getMetadata().getOrDefault("lastFetched", 0L);
        return lastFetched <= fetchedDateThreshold;
    }
}
