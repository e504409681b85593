/*
 * Declares one regex exclusion rule as a schema model: a field key, which may be a JsonPath-style
 * path, paired with a regular expression. The schema requires each of the two strings to hold at
 * least one character.
 */
package com.ixsadex.connector.plugins.rest.config.limit;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ExclusionVariables extends Model {
  
  @Property(
      title = "Key",
      description = "Specifies the field name of the object to exclude. This property also accepts JsonPath expressions. For example, objects.nested.path",
      order = 1
  )
  @StringSchema(minLength = 1)
  String key();
  
  @Property(
      title = "RegEx value to exclude",
      description = "Regular expression value that matches the object to exclude.",
      order = 2
  )
  @StringSchema(minLength = 1)
  String value();
}
