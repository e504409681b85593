/*
 * Declares the limits on what a crawl fetches: link depth, item count, file size, and include and
 * exclude lists of file extensions and URI regular expressions.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

public interface LimitDocumentsConfig extends Model {

  /**
   * Defaults to -1, the same value maxItems documents as meaning no limit.
   */
  @Property(
      title = "Max crawling depth",
      description = "Maximum number of link levels to explore within a site.",
      order = 1
  )
  @NumberSchema(defaultValue = -1)
  Integer depth();

  @Property(
      title = "Max items",
      description = "Maximum number of documents to fetch. The default (-1) means no limit.",
      order = 2
  )
  @NumberSchema(defaultValue = -1)
  Integer maxItems();

  /**
   * Extensions and regexes each come as an exclude and include pair, at orders 3 and 5 and at
   * orders 4 and 6.
   */
  @Property(
      title = "Excluded file extensions",
      description = "File extensions that should not to be fetched. This will limit this datasource to " +
          "all extensions except this list.",
      order = 3
  )
  @ArraySchema
  @StringSchema
  List<String> excludeExtensions();

  /**
   * Each entry is a regular expression tested against a URI; per the description, only URIs
   * matching none of them stay in this datasource.
   */
  @Property(
      title = "Exclusive regexes",
      description = "Regular expressions for URI patterns to exclude. This will limit this " +
          "datasource to only URIs that do not match the regular expression.",
      order = 4
  )
  @ArraySchema
  @StringSchema
  List<String> excludeRegexes();

  /**
   * Per its description, this narrows the datasource to only the listed extensions, the opposite
   * of excludeExtensions at order 3.
   */
  @Property(
      title = "Included file extensions",
      description = "File extensions to be fetched. This will limit this datasource to only these " +
          "file extensions.",
      order = 5
  )
  @ArraySchema
  @StringSchema
  List<String> includeExtensions();

  @Property(
      title = "Inclusive regexes",
      description = "Regular expressions for URI patterns to include. This will limit this " +
          "datasource to only URIs that match the regular expression.",
      order = 6
  )
  @ArraySchema
  @StringSchema
  List<String> includeRegexes();

  /**
   * 20000000 bytes is 20 MB in decimal units, about 19.07 MiB. As an Integer, the value cannot
   * exceed 2147483647 bytes.
   */
  @Property(
      title = "Max file size (bytes)",
      description = "Maximum size, in bytes, of a document to fetch.",
      order = 7
  )
  @NumberSchema(defaultValue = 20000000)
  Integer maxSizeBytes();

  /**
   * A hidden boolean with no declared default.
   */
  @Property(
      title = "Index discarded document metadata",
      description = "Enable to index discarded document metadata",
      order = 8,
      hints = { "hidden" }
  )
  @BooleanSchema
  Boolean indexItemsDiscarded();

}
