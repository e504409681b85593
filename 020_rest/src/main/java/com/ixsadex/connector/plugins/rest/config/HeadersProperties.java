/*
 * Describes one HTTP header as a key and value string pair, held in lists by the data request and
 * custom auth types; neither field is required.
 */
package com.ixsadex.connector.plugins.rest.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface HeadersProperties extends Model {

  @Property(
      title = "Header Key",
      description = "",
      order = 1
  )
  @StringSchema
  String headerKey();

  @Property(
      title = "Header Value",
      description = "",
      order = 2
  )
  @StringSchema
  String headerValue();

}
