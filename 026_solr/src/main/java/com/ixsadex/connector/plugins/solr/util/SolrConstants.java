package com.ixsadex.connector.plugins.solr.util;

import lombok.experimental.UtilityClass;

/**
 * Constants used throughout the Solr connector plugin.
 * This utility class provides centralized definitions for connection types.
 */
@UtilityClass
public class SolrConstants {

    /**
     * Connection type constant for Solr Cloud deployments.
     * Solr Cloud uses ZooKeeper for cluster coordination and supports
     * distributed, fault-tolerant configurations.
     */
    public static final String CONNECTION_TYPE_SOLRCLOUD = "SOLRCLOUD";

    /**
     * Connection type constant for Solr Standalone (single-node) deployments.
     * Standalone mode runs on a single server without distributed coordination.
     */
    public static final String CONNECTION_TYPE_STANDALONE = "STANDALONE";
}
