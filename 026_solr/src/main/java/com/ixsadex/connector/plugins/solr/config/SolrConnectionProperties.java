/*
 * Describes where Solr lives: either a SolrCloud cluster reached through ZooKeeper or a standalone
 * base URL, plus the collection to read.
 */
package com.ixsadex.connector.plugins.solr.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface SolrConnectionProperties extends Model {

  /**
   * Compared exactly with "SOLRCLOUD"; any other value, including null or "solrcloud", produces a
   * standalone client.
   */
  @Property(
      title = "Connection Type",
      description = "Type of Solr connection - SolrCloud (recommended) or Standalone",
      required = true,
      order = 1
  )
  @StringSchema(
      allowedValues = {"SOLRCLOUD", "STANDALONE"},
      defaultValue = "SOLRCLOUD"
  )
  String connectionType();

  /**
   * Split on commas with no trimming, so "zk1:2181,zk2:2181" gives two hosts. It is not required
   * by the schema, yet it is needed whenever the type is SOLRCLOUD.
   */
  @Property(
      title = "ZooKeeper Hosts",
      description = "Comma-separated list of ZooKeeper hosts for SolrCloud (e.g., zk1:2181, zookeeper:2182, zk2:2181). Required for SolrCloud connections.",
      required = false,
      order = 2
  )
  @StringSchema(
      maxLength = 1000
  )
  String zkHosts();

  @Property(
      title = "Solr Base URL",
      description = "Base URL for standalone Solr instance (e.g., http://example.com:8983/solr/). Required for Standalone connections.",
      required = false,
      order = 3
  )
  @StringSchema(
      maxLength = 500
  )
  String solrUrl();

  /**
   * Set as the default collection on SolrCloud clients and passed per request when validating.
   */
  @Property(
      title = "Collection Name",
      description = "Name of the Solr collection/core to connect to",
      required = true,
      order = 4
  )
  @StringSchema(maxLength = 100)
  String collection();
}
