/*
 * Describes the query the connector runs: query string, filter queries, sort, field list, request
 * handler, page size and query parser, each with schema limits. ConnectionVerifier passes this
 * model to SolrQueryBuilder.buildInitialQuery and then overrides the row count to 1 for a quick
 * check.
 */
package com.ixsadex.connector.plugins.solr.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface SolrQueryProperties extends Model {

  /**
   * Required, defaulting to "*:*", which in Solr syntax matches every document in the collection.
   */
  @Property(
      title = "Query String",
      description = "Solr query string to select documents (use '*:*' for all documents)",
      order = 1,
      required = true
  )
  @StringSchema(defaultValue = "*:*", maxLength = 2000)
  String query();

  /**
   * Defaults to an empty list; each entry is limited to 1000 characters by its StringSchema.
   */
  @Property(
      title = "Filter Queries",
      description = "List of filter queries to apply (fq parameters). Each filter query further restricts the result set.",
      order = 2,
      required = false
  )
  @ArraySchema(defaultValue = "[]")
  @StringSchema(maxLength = 1000)
  List<String> filterQueries();

  /**
   * Holds comma-separated "field direction" pairs. For example, "score desc, id asc" sorts by
   * relevance and breaks ties by id.
   */
  @Property(
      title = "Sort Specification",
      description = "Sort specification for result ordering. " +
                    "Supports multiple fields separated by commas. " +
                    "Examples: 'price desc', 'score desc, id asc', 'timestamp asc'. " +
                    "When using cursor mark pagination (default), connector automatically appends 'id asc' if not present.",
      order = 3,
      required = false
  )
  @StringSchema(maxLength = 200)
  String sort();

  /**
   * Capped at 2000 characters, matching the query string limit.
   */
  @Property(
      title = "Field List To Retrieve",
      description = "Comma-separated list of fields to return. Leave EMPTY for all fields or specify fields like 'id,title,content'.",
      order = 4,
      required = false
  )
  @StringSchema(maxLength = 2000)
  String fieldList();

  /**
   * Required, defaulting to "/select".
   */
  @Property(
      title = "SOLR Request Handler",
      description = "Solr request handler to use for queries",
      order = 5,
      required = true
  )
  @StringSchema(defaultValue = "/select", maxLength = 100)
  String requestHandler();

  /**
   * Range is 1 to 10000, with a default of 500. Validation ignores it because ConnectionVerifier
   * resets rows to 1.
   */
  @Property(
      title = "Batch Size",
      description = "Number of documents to fetch per request. Higher values improve performance but use more memory. Recommended: 500-1000",
      required = false,
      order = 6
  )
  @NumberSchema(defaultValue = 500.0, minimum = 1.0, maximum = 10000.0)
  Integer batchSize();

  /**
   * Optional and capped at 50 characters.
   */
  @Property(
      title = "Query Parser",
      description = "A specific query parser to use for the request (e.g., 'lucene', 'complexphrase', 'edismax'). " +
                    "When using relevance-based parsers such as edismax include 'score' in the Sort " +
                    "Specification to preserve relevance ranking (e.g., 'score desc').",
      required = false,
      order = 7
  )
  @StringSchema(maxLength = 50)
  String queryParser();
}
