/*
 * Declares how a request names itself and names its parent: a required object type and an optional
 * parent object type. According to the schema description, these link requests into parent-child
 * trees.
 */
package com.ixsadex.connector.plugins.rest.config.request;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface RequestLinkConfig extends Model {

  @Property(
      title = "Object Type",
      description = "Assign a unique name to identify the request. Use a descriptive name that reflects the type of data this request will retrieve.",
      required = true,
      order = 1
  )
  @StringSchema
  String objectType();

  /**
   * The default is an empty string, and the schema description treats a blank value as marking a
   * root request.
   */
  @Property(
      title = "Parent Object Type",
      description = "References an existing Object Type to create a parent-child hierarchy, where the current request becomes " +
          "the child of the specified Parent Object Type. " +
          "If blank, the request is considered a parent or root request.",
      order = 2
  )
  @StringSchema(defaultValue = "")
  String parentObjectType();
  
}
