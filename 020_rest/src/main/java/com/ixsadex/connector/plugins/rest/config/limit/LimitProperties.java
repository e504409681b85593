/*
 * Groups the two exclusion filters into one schema model: a list of regex rules, each pairing a
 * key with a pattern, then a single size-range rule.
 */
package com.ixsadex.connector.plugins.rest.config.limit;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.List;

public interface LimitProperties extends Model {

  @Property(
      title = "Exclude by RegEx",
      description = "Exclude documents by Regular Expression",
      order = 1
  )
  @ArraySchema
  List<ExclusionVariables> excludeByRegex();

  @Property(
      title = "Exclude by File Size",
      description = "Filter documents that are outside of the minimum/maximum size limits.",
      order = 2
  )
  FileSizeExclusion filterByFileSize();

}
