/*
 * Wraps one required request configuration, holding the link, endpoint and response settings,
 * inside its own schema model.
 */
package com.ixsadex.connector.plugins.rest.config.request;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface HierarchyRequestProperties extends Model {
  
  @Property(
      title = "Request Configuration",
      description = "Specifies the request configuration used to retrieve the data objects.",
      required = true,
      order = 1
  )
  RequestProperties request();
  
}
