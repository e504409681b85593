/*
 * Bundles the entry-point request with the optional mapping that turns its responses into
 * documents. Only the request itself is required.
 */
package com.ixsadex.connector.plugins.rest.config.request.root;

import com.ixsadex.connector.plugins.rest.config.DataRequestProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RootRequestProperties extends Model {

  @Property(
      required = true,
      order = 1,
      title = "Data Request",
      description = "Configure the endpoint request"
  )
  DataRequestProperties dataRequest();

  /**
   * Optional, so a root request may be configured without any response mapping.
   */
  @Property(
      order = 2,
      title = "Root Response Mapping",
      description = "Define the mapping between the response and data objects to be indexed."
  )
  RootMappingProperties rootResponseMapping();
}
