/*
 * Declares optional query-time behaviour as a schema model: request timeout, pagination style and
 * a document cap, each with a default and bounds.
 */
package com.ixsadex.connector.plugins.solr.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface AdvancedSolrQueryProperties extends Model {

  /**
   * Range is 1 to 600 seconds, with a default of 30.
   */
  @Property(
      title = "Query Timeout (ms)",
      description = "Timeout for individual query requests in milliseconds. Default is 30 seconds for faster failure detection with retry logic.",
      required = false,
      order = 1
  )
  @NumberSchema(defaultValue = 30000.0, minimum = 1000.0, maximum = 600000.0)
  Integer queryTimeoutMs();

  /**
   * Defaults to true, so cursor paging is used unless this is explicitly set to false.
   */
  @Property(
      title = "Use Cursor Mark",
      description = "Use cursor mark pagination for efficient deep paging (requires Solr 4.7+). Disable only if offset-based paging is specifically desired.",
      required = false,
      order = 2
  )
  @BooleanSchema(defaultValue = true)
  Boolean useCursorMark();

  /**
   * Range is 0 to 100,000,000; the default of 0 means no cap, per the description.
   */
  @Property(
      title = "Maximum Documents",
      description = "Maximum number of documents to process (0 = unlimited)",
      required = false,
      order = 3
  )
  @NumberSchema(defaultValue = 0.0, minimum = 0.0, maximum = 100_000_000)
  Integer maxDocuments();
}
