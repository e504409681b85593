/*
 * Describes one URL query parameter as a key and value string pair, listed by the data request and
 * custom auth types; neither field is required.
 */
package com.ixsadex.connector.plugins.rest.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface QueriesProperties extends Model {

  @Property(
      title = "Query Key",
      description = "",
      order = 1
  )
  @StringSchema
  String queryKey();

  @Property(
      title = "Query Value",
      description = "",
      order = 2
  )
  @StringSchema
  String queryValue();

}
