/*
 * Declares optional HTTP and ZooKeeper tuning for Solr clients as a schema model, with defaults
 * and bounds in the NumberSchema annotations.
 */
package com.ixsadex.connector.plugins.solr.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface AdvancedSolrConnectionProperties extends Model {

  /**
   * Applied only to regular clients and only when non-null; for SolrCloud it sets both the
   * ZooKeeper connect timeout and the internal HTTP connection timeout.
   */
  @Property(
      title = "Connection Timeout (ms)",
      description = "Connection timeout in milliseconds",
      required = false,
      order = 1
  )
  @NumberSchema(defaultValue = 10000.0, minimum = 1000.0, maximum = 300000.0)
  Integer connectionTimeoutMs();

  /**
   * Becomes the HTTP request timeout and, for SolrCloud, also the ZooKeeper client timeout.
   */
  @Property(
      title = "Socket Timeout (ms)",
      description = "Socket timeout in milliseconds",
      required = false,
      order = 2
  )
  @NumberSchema(defaultValue = 30000.0, minimum = 1000.0, maximum = 600000.0)
  Integer socketTimeoutMs();

  /**
   * Passed to the HTTP client builder only for regular clients; validation clients ignore it.
   */
  @Property(
      title = "Max Connections Per Host",
      description = "Maximum number of HTTP connections per host",
      required = false,
      order = 3
  )
  @NumberSchema(defaultValue = 20.0, minimum = 1.0, maximum = 500.0)
  Integer maxConnectionsPerHost();
}
