/*
 * Root configuration schema for the Solr connector. properties() groups four required sections:
 * connection, advanced connection, query and advanced query. A read-only, hidden parser ID sits
 * alongside them. SolrClientProvider reads properties().connection() to choose and address the
 * client. It reads properties().advancedConnection() to take timeouts and connection limits for
 * regular clients. ConnectionVerifier combines connection and query settings to test a
 * configuration.
 */
package com.ixsadex.connector.plugins.solr.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;

/**
 * Configuration class for the Solr Connector which connects to Solr and
 * fetches data from a Solr collection.
 *
 */
@RootSchema(
    title = "Solr Pro",
    description = "The Solr Connector for indexing document from external solr clusters.",
    category = "Repository"
)
public interface SolrConfig extends ConnectorConfig<SolrConfig.Properties> {
  /**
   * Overrides the generic accessor from ConnectorConfig so it returns the Solr-specific Properties
   * type, and marks it required.
   */
  @Property(
      title = "Solr Connector properties",
      required = true
  )
  @Override
  Properties properties();

  /**
   * The negative order places it ahead of the positively ordered properties; the readonly and
   * hidden hints mark it as not user-editable.
   */
  @Property(
      title = "Parser ID",
      description = "Override and hide the parser ID for this connector",
      required = false,
      order = -80,
      hints = {"readonly", "hidden"}
  )
  String parserId();

  /**
   * Consolidated properties configuration for the Solr Connector.
   */
  interface Properties extends ConnectorPluginProperties {
    @Property(
        title = "Connection Settings",
        description = "Configuration for connecting to Solr",
        required = true,
        order = 1
    )
    SolrConnectionProperties connection();

    /**
     * Required even though every field inside is optional, because SolrClientProvider calls
     * getters on advancedConnection() for regular clients without a null check.
     */
    @Property(
        title = "Advanced Connection Settings",
        description = "Advanced configuration options for Solr connection",
        required = true,
        hints = "advanced",
        order = 2
    )
    AdvancedSolrConnectionProperties advancedConnection();

    /**
     * Passed to SolrQueryBuilder to build the initial query, including during validation.
     */
    @Property(
        title = "Query Settings",
        description = "Configuration for Solr queries and pagination",
        required = true,
        order = 3
    )
    SolrQueryProperties query();

    @Property(
        title = "Advanced Query Settings",
        description = "Advanced configuration options for Solr queries",
        required = true,
        hints = "advanced",
        order = 4
    )
    AdvancedSolrQueryProperties advancedQuery();
  }
}
