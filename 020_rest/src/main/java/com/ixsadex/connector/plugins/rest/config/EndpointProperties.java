package com.ixsadex.connector.plugins.rest.config;

import com.ixsadex.connector.plugins.rest.config.request.child.ChildRequestProperties;
import com.ixsadex.connector.plugins.rest.config.request.root.RootRequestProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.List;

/**
 * The EndpointProperties. Configures the requests used for data extraction.
 */
public interface EndpointProperties extends Model  {

  /**
   * Configures the root request.
   */
  @Property(
      title = "Root Request Configuration",
      description = "The request to retrieve the root data objects.",
      required = true,
      order = 1
  )
  RootRequestProperties rootRequest();

  /**
   * Configures the child requests.
   */
  @Property(
      title = "\nChild Request Configuration",
      description = "The list of requests to retrieve additional information for the root data objects." +
        " The child requests will be performed per each root data object extracted with the root request configuration.",
      order = 2
  )
  @ArraySchema
  List<ChildRequestProperties> childrenRequests();
}
