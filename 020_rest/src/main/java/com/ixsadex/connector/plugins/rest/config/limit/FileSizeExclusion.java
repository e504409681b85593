/*
 * Declares a schema model for excluding items by a size read from a named field. The key locates
 * the size value, and the two bounds set the range the schema describes as kept.
 */
package com.ixsadex.connector.plugins.rest.config.limit;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface FileSizeExclusion extends Model {

  @Property(
      title = "Key",
      description = "Specifies the field name of the object containing the file size. This property also supports JsonPath expressions, such as objects.nested.path",
      order = 1
  )
  @StringSchema(minLength = 1)
  String key();

  /**
   * The default of 1 means that, with nothing configured, only sizes below 1 fall under the
   * minimum rule.
   */
  @Property(
      title = "Minimum File Size",
      description = "Excludes files with sizes smaller than the configured value.",
      order = 2
  )
  @NumberSchema(defaultValue = 1)
  Long minimumSize();

  /**
   * The schema documents -1 as meaning no upper limit and also uses it as the default, so by
   * default only the minimum applies.
   */
  @Property(
      title = "Maximum File Size",
      description = "Excludes files with sizes larger than the configured value. Set to -1 when there is no limit.",
      order = 3
  )
  @NumberSchema(defaultValue = -1)
  Long maximumSize();
}
