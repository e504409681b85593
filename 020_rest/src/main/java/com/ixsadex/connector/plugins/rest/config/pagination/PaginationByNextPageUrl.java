/*
 * Holds the single required setting for cursor-style pagination: where in each response the URL of
 * the next page is found.
 */
package com.ixsadex.connector.plugins.rest.config.pagination;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface PaginationByNextPageUrl extends Model {
  /**
   * Has no default, so it must be filled whenever this pagination mode is used.
   */
  @Property(
      required = true,
      order = 1,
      title = "Next Page URL Key",
      description = "Key to access to the nextPageUrl in the response." +
          "This property also accepts JsonPath expressions, if the key is nested, use dot notation. " +
          "Example: list.nextPageUrl or $.list.nextPageUrl"
  )
  @StringSchema
  String paginationKey();
}
