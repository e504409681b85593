/*
 * Builds the Guava cache behind CollaborationsCache, sized and timed from the incremental crawling
 * settings.
 */
package com.ixsadex.connector.plugins.box.inject.provider;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.BoxIncrementalCrawlingConfig;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class CollaborationsCacheFactory implements Provider<Cache<String, Set<String>>> {

    private final BoxIncrementalCrawlingConfig incrementalCrawlingConfig;

    @Inject
    public CollaborationsCacheFactory(BoxConfig config) {
        this.incrementalCrawlingConfig = config.properties().incrementalCrawlingConfig();
    }

    @Override
    public Cache<String, Set<String>> get() {
        // Size counts folders, and expiry is in minutes since the last read or write. E.g. 1000
        // and 30 keep at most 1000 folders, each dropped 30 minutes after its last use.
        return CacheBuilder.newBuilder()
                .maximumSize(incrementalCrawlingConfig.cacheSize().intValue())
                .expireAfterAccess(incrementalCrawlingConfig.cacheExpirationTime().intValue(), TimeUnit.MINUTES)
                .build();
    }
}
