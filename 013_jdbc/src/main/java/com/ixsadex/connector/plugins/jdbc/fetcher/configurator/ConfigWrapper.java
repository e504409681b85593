/*
 * Reads the JDBC plugin configuration once, at construction, and keeps flat copies of the
 * nested-query, connection, timeout and batch settings for injection elsewhere. Only the two
 * nested-query values allow a null properties object, and they fall back to false and an empty
 * list. The other three settings read properties directly.
 */
package com.ixsadex.connector.plugins.jdbc.fetcher.configurator;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Wrapper class to read configuration object passed by Fusion to JBDC
 */
public class ConfigWrapper {

    private final boolean hasNestedQueries;
    private final int maxConnections;
    private final List<String> nestedQueries;
    private final int nestedQueryTimeOut;
    private final int batchSize;

    @Inject
    public ConfigWrapper(final JdbcConfig config) {
        // True only when properties exist and the nested-query list is non-null and non-empty. A
        // null list gives false, not an exception.
        this.hasNestedQueries = Optional
                .ofNullable(config.properties())
                .map(JdbcConfig.Properties::nestedQueries)
                .map(nestedQ -> !nestedQ.isEmpty())
                .orElse(false);

        // No Optional guard is used here, so properties must be non-null for construction to
        // succeed. The guards on the nested-query fields do not cover this read.
        this.maxConnections = config
                .properties()
                .maxConnections();

        this.nestedQueries = Optional
                .ofNullable(config.properties())
                .map(JdbcConfig.Properties::nestedQueries)
                .orElse(Collections.emptyList());

        this.nestedQueryTimeOut = config
                .properties()
                .nestedQueryTimeOut();

        // The configured batch size is a boxed value (PageProcessor calls intValue on it), so
        // assigning it to this int field requires it to be non-null.
        this.batchSize = config
                .properties()
                .batchSize();

    }

    public boolean hasNestedQueries() {
        return hasNestedQueries;
    }

    public int maxConnections() {
        return maxConnections;
    }

    public List<String> nestedQueries() {
        return nestedQueries;
    }

    public int nestedQueryTimeOut() {
        return nestedQueryTimeOut;
    }

    public int batchSize() {
        return batchSize;
    }
}
