/*
 * Checks a Solr connection and query configuration by running the configured query once against
 * the target collection. The public validateQuery gets a fresh short-timeout client from
 * SolrClientProvider. It then hands off to the private overload, which builds the query with
 * SolrQueryBuilder and cuts it to one row. The client is closed in a finally block. Solr and I/O
 * errors become ValidationQueryResult failures that carry a message rather than being thrown. A
 * failure to create the client escapes as ClientProviderException.
 */
package com.ixsadex.connector.plugins.solr.client;

import com.ixsadex.connector.plugins.solr.config.SolrConnectionProperties;
import com.ixsadex.connector.plugins.solr.config.SolrQueryProperties;
import com.ixsadex.connector.plugins.solr.exceptions.ClientProviderException;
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
 * Helper class to verify Solr connection and query configuration.
 * Uses SolrClientProvider to create clients consistently.
 */
@Slf4j
public class ConnectionVerifier {

  /**
   * Builds the same initial query that normal fetching starts from, so validation exercises the
   * real query, filter, sort and handler settings.
   */
  private final SolrQueryBuilder queryBuilder;
  /**
   * Supplies the validation client, which has fixed 10-second connect and request timeouts, so a
   * bad host fails fast.
   */
  private final SolrClientProvider clientProvider;

  @Inject
  public ConnectionVerifier(final SolrClientProvider clientProvider,
                           final SolrQueryBuilder queryBuilder) {
    this.clientProvider = clientProvider;
    this.queryBuilder = queryBuilder;
  }

  /**
   * Validate the query against Solr using a short-lived validation client.
   */
  public ValidationQueryResult validateQuery(final SolrConnectionProperties connectionProps,
                                           final SolrQueryProperties queryProps) throws ClientProviderException {
    // Starts as null so the finally block can tell whether a client exists; if getValidationClient
    // throws, nothing is closed and the ClientProviderException propagates.
    SolrClient solrClient = null;
    try {
      // Use the validation client for validation-specific timeouts
      solrClient = clientProvider.getValidationClient();
      return validateQuery(solrClient, connectionProps, queryProps);
    } finally {
      // Each call creates its own client, so it must be released here on every path; closeQuietly
      // only logs close errors, so they cannot replace the validation result.
      closeQuietly(solrClient);
    }
  }

  /**
   * Validate the query against Solr by running it with a single row.
   */
  private ValidationQueryResult validateQuery(final SolrClient solrClient,
                                            final SolrConnectionProperties connectionProps,
                                            final SolrQueryProperties queryProps) {
    try {
      final SolrQuery query = this.queryBuilder.buildInitialQuery(queryProps);
      // One row is enough to prove the query parses and runs; numFound in the response still
      // reports the full match count.
      query.setRows(1); // reducing rows since we are just verifying

      log.debug("Testing full query configuration: {}", query);

      // The collection is passed with the request, taken from connectionProps.
      final QueryResponse response = solrClient.query(connectionProps.collection(), query);

      // Validate response
      if (response.getStatus() == 0) {
        log.info("Query validation successful. Found {} results",
                   response.getResults().getNumFound());
        return ValidationQueryResult.success();
      } else {
        // A response with a non-zero status is reported as a failure result with the status in the
        // message, not thrown.
        final String errorMsg = "Query validation returned non-zero status: " + response.getStatus() +
                          ". Check query syntax, sort fields, or filter queries.";
        log.error(errorMsg);
        return ValidationQueryResult.failure(errorMsg);
      }
    } catch (SolrServerException e) {
      // Solr-side errors, such as a bad sort field or filter query, are returned as a failure
      // carrying Solr's message.
      log.error("Query validation failed with Solr error: {}", e.getMessage());
      return ValidationQueryResult.failure("Query Validation Failed. Solr error: " + e.getMessage());
    } catch (IOException e) {
      log.error("Query validation failed with IO error: {}", e.getMessage());
      return ValidationQueryResult.failure("Query Validation Failed. IO error: " + e.getMessage());
    }
  }

  /**
   * Helper method to close SolrClient quietly.
   */
  private void closeQuietly(final SolrClient client) {
    // Null when client creation threw; skipping avoids a NullPointerException inside the finally
    // block.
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
