/*
 * Declares, as a schema-annotated Model, the settings for one HTTP data request: a required
 * endpoint path and method, optional header and query pairs, a JSON body string and pagination
 * options. Each accessor's order value ranks it among the fields, from endpoint at 1 up to
 * pagination at 6.
 */
package com.ixsadex.connector.plugins.rest.config;

import com.ixsadex.connector.plugins.rest.config.pagination.PaginationProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface DataRequestProperties extends Model {

  @Property(
      title = "Endpoint path. For example: /rest/api/object",
      description = "",
      required = true,
      order = 1
  )
  @StringSchema
  String endpoint();

  /**
   * Only GET and POST are allowed, and GET is the default, whereas the custom auth request
   * defaults to POST.
   */
  @Property(
      title = "HTTP Method",
      description = "HTTP Method to be used in the request",
      required = true,
      order = 2
  )
  @StringSchema(allowedValues = {
      "GET",
      "POST"},
      defaultValue = "GET"
  )
  String httpMethod();

  @Property(
      title = "Headers",
      description = "HTTP Headers to be included in the request",
      order = 3
  )
  @ArraySchema
  List<HeadersProperties> headers();

  @Property(
      title = "Queries",
      description = "Query parameters to be included in the request URL",
      order = 4
  )
  @ArraySchema
  List<QueriesProperties> queries();

  /**
   * The body is one raw string, hinted as lengthy code for editing, not a structured type.
   */
  @Property(
      title = "Body",
      description = "Body definition in json format",
      hints = {
        "lengthy",
        "code"},
      order = 5
  )
  @StringSchema
  String bodyRequest();

  @Property(
      title = "Pagination Options",
      description = "Choose only one. If none is chosen, pagination will not be performed",
      order = 6
  )
  PaginationProperties pagination();

}
