/*
 * Defines the optional application settings that narrow what gets indexed and control request
 * paging. MediaDataCollector reads them through ConfigWrapper.
 */
package com.ixsadex.connector.plugins.kaltura.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface ApplicationProperties extends Model {
  /**
   * Used both as a nameLike filter when listing entries and as a substring check on each fetched
   * entry's name.
   */
  @Property(title = "Filtered name", description = "Media name must contain this string to be indexed", order = 1)
  @StringSchema(defaultValue = "")
  String filteredName();

  /**
   * These IDs are joined with commas into an idNotIn listing filter and also checked before
   * fetching a single entry.
   */
  @Property(title = "Excluded ids", description = "List of media ids that will not be indexed", order = 2)
  @ArraySchema()
  List<String> excludedIds();

  /**
   * The schema minimum of 1 rules out zero or negative page sizes.
   */
  @Property(title = "Page Size", description = "Number of objects fetched per request during item discovery", order = 3)
  @NumberSchema(defaultValue = 100, minimum = 1)
  Integer pageSize();

}
