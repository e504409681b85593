/*
 * Groups the two pagination strategies as nested objects. Neither is marked required here, and
 * nothing here limits a configuration to only one of them.
 */
package com.ixsadex.connector.plugins.rest.config.pagination;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface PaginationProperties extends Model {
  @Property( order = 1,
      title = "Pagination by Next Page URL",
      description = "The URL will be extracted from the response and used to fetch the next page." )
  PaginationByNextPageUrl paginationByNextUrl();

  /**
   * Second in form order. Once this object is filled, all of its own fields are required.
   */
  @Property(
      order = 2,
      title = "Pagination by Batch Size",
      description = "Provide the startIndex and batchSize values."
  )
  PaginationByBatchSize paginationByBatchSize();
}
