/*
 * Declares the full schema model for one request: its link to a parent, the endpoint settings,
 * response parsing, and two switches for recursion and indexing. The link and the data request are
 * required, while the other three properties are optional, and the order values run from 1 to 5.
 * According to the data request description, a child request receives parent data through the
 * ${LW_PARENT_DATA_KEY} variable, which is filled from the parent data key under response
 * handling.
 */
package com.ixsadex.connector.plugins.rest.config.request;

import com.ixsadex.connector.plugins.rest.config.DataRequestProperties;
import com.ixsadex.connector.plugins.rest.config.request.parse.ResponseConfiguration;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RequestProperties extends Model {

  @Property(
      title = "Parent-Child Request Link",
      order = 1,
      description = "Establishes the hierarchical relationship between parent and child requests.",
      required = true
  )
  RequestLinkConfig linkRequest();

  @Property(
      title = "Data Request",
      description = "Configures the endpoint for the request. If configuring a child request, use the variable ${LW_PARENT_DATA_KEY} in the endpoint, query parameters, or body and this variable will be replaced with the value specified in 'Response Handling -> Parent Data Key'.",
      required = true,
      order = 2
  )
  DataRequestProperties requestConfiguration();

  /**
   * Boolean toggle that, per its description, repeats the same request on each object found until
   * no further nested objects appear.
   */
  @Property(
      title = "Enable Recursive Request",
      description = "When enabled, extra requests are performed to retrieve nested objects within the initial objects found by the current request. " +
          "For example, if the current request gets a list of folders, extra requests are made per folder to retrieve nested folders. " +
          "This process will continue until no more nested folders are found.",
      order = 3
  )
  @BooleanSchema
  boolean recursiveRequest();

  @Property(
      title = "Response Handling",
      description = "Configures how to parse the response.",
      order = 4
  )
  ResponseConfiguration responseConfiguration();

  /**
   * Lets a request exist only to discover children: in the described folder-and-file setup, the
   * files are indexed while the folders are skipped.
   */
  @Property(
      title = "Skip Indexation",
      description = "When enabled, the response is not indexed. Useful when requests of objects are needed only to discover additional " +
          "info (child objects) without indexing the object itself.For example, if a request is used to find " +
          "folders along with a child request to retrieve files found within those folders, enable 'Skip Indexation' to " +
          "index the files but not the folders",
      order = 5
  )
  @BooleanSchema
  boolean skipIndexation();
}
