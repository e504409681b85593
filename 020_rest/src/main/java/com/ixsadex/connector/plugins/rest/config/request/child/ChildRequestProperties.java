/*
 * Pairs a data request with a child mapping, so that a follow-up request can be configured against
 * parent data. Both parts are required.
 */
package com.ixsadex.connector.plugins.rest.config.request.child;

import com.ixsadex.connector.plugins.rest.config.DataRequestProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface ChildRequestProperties extends Model {

  @Property(
      required = true,
      order = 1,
      title = "Data Request",
      description = "Configure the endpoint request"
  )
  DataRequestProperties dataRequest();

  /**
   * Second in form order and, unlike the root mapping, marked required.
   */
  @Property(
      required = true,
      order = 2,
      title = "Child Response Mapping",
      description = "Define the mapping between the child response and child data objects to be indexed."
  )
  ChildMappingProperties childResponseMapping();
}
