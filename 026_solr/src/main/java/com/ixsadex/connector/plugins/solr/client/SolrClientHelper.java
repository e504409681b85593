package com.ixsadex.connector.plugins.solr.client;

import com.ixsadex.connector.plugins.solr.config.SolrConnectionProperties;
import com.ixsadex.connector.plugins.solr.config.SolrQueryProperties;
import com.ixsadex.connector.plugins.solr.util.SolrQueryBuilder;
import com.ixsadex.connector.plugins.solr.validation.ValidationQueryResult;

import java.io.IOException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Helper class for common Solr client operations
 * Centralizes repetitive client interactions
 */
@Slf4j
public class SolrClientHelper {

    private final SolrVersionDetector versionDetector;
    private final SolrQueryBuilder queryBuilder;

    @Inject
    public SolrClientHelper(SolrVersionDetector versionDetector, SolrQueryBuilder queryBuilder) {
        this.versionDetector = versionDetector;
        this.queryBuilder = queryBuilder;
    }

    /**
     * Tests Solr connectivity by pinging the appropriate endpoint
     *
     * @param client Configured SolrClient
     * @param connectionProps Connection configuration
     * @return true if connection successful, false otherwise
     */
    public boolean testConnection(SolrClient client, SolrConnectionProperties connectionProps) {
        try {
            // A null connection type is treated as SolrCloud and pings without a collection. Any
            // other value, matched case-sensitively against "SOLRCLOUD", pings the configured
            // collection.
            if (connectionProps.connectionType() == null ||
                "SOLRCLOUD".equals(connectionProps.connectionType())) {
                client.ping();
                log.debug("SolrCloud connection test successful");
            } else {
                client.ping(connectionProps.collection());
                log.debug("Standalone Solr connection test successful for collection: {}",
                        connectionProps.collection());
            }
            return true;
        } catch (Exception e) {
            log.error("Solr connection test failed for {}: {}",
                    connectionProps.connectionType(), e.getMessage());
            return false;
        }
    }

    /**
     * Checks if the Solr instance supports cursor-based pagination
     *
     * @param client Configured SolrClient
     * @return true if cursor-based pagination is supported
     */
    public boolean supportsCursorMark(SolrClient client) {
        SolrVersionDetector.SolrVersion version = versionDetector.detectVersion(client);
        return versionDetector.supportsCursorMark(version);
    }

    /**
     * Tests the full query configuration against Solr
     *
     * @param client Configured SolrClient
     * @param connectionProps Connection configuration
     * @param queryProps Query configuration
     * @return Validation result with success/failure and error message
     */
    public ValidationQueryResult testQuery(SolrClient client, SolrConnectionProperties connectionProps,
                                           SolrQueryProperties queryProps) {
        try {
            // Build the validation query
            SolrQuery query = queryBuilder.buildInitialQuery(queryProps);
            // One row is enough to prove the query runs, and numFound still reports the total
            // match count.
            query.setRows(1);  // Just need 1 result to validate

            log.debug("Testing full query configuration: {}", query);

            // Execute the query
            QueryResponse response = client.query(connectionProps.collection(), query);

            // Check status
            if (response.getStatus() == 0) {
                log.info("Query validation successful. Found {} results", response.getResults().getNumFound());
                return ValidationQueryResult.success();
            } else {
                String errorMsg = "Query validation returned non-zero status: " + response.getStatus() +
                        ". Check query syntax, sort fields, or filter queries.";
                log.error(errorMsg);
                return ValidationQueryResult.failure(errorMsg);
            }

        } catch (SolrServerException e) {
            log.error("Query validation failed with Solr error: {}", e.getMessage());
            return ValidationQueryResult.failure("Query Validation Failed. Solr error: " + e.getMessage());
        } catch (IOException e) {
            log.error("Query validation failed with IO error: {}", e.getMessage());
            return ValidationQueryResult.failure("Query Validation Failed. IO error: " + e.getMessage());
        }
    }

    /**
     * Safely closes a SolrClient
     *
     * @param client The client to close
     */
    public void closeClient(SolrClient client) {
        // A null client is ignored. A close failure is logged and swallowed, so this method never
        // throws IOException.
        if (client != null) {
            try {
                client.close();
                log.debug("SolrClient closed successfully");
            } catch (IOException e) {
                log.warn("Error closing SolrClient", e);
            }
        }
    }
}
