/*
 * Describes offset-style pagination: a start index and a page size fill the ${LW_INDEX_START} and
 * ${LW_BATCH_SIZE} placeholders in the request's query params, and a key/value pair found in a
 * response ends the paging. All four properties are marked required and are ordered for the
 * configuration form, so an enabled batch pagination must supply every one of them.
 */
package com.ixsadex.connector.plugins.rest.config.pagination;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface PaginationByBatchSize extends Model {
  /**
   * Minimum and default are both 0, so paging from offset zero needs no change to this value.
   */
  @Property(
      required = true,
      order = 1,
      title = "Index Start",
      description = "Start Index value to be mapped to the ${LW_INDEX_START} variable configured in the data request's " +
          "query params. This value will be increased internally in crawl-time. " +
          "How to use: configure 'Index Start: 0', and configure queryParam 'startAt=${LW_INDEX_START}', where the " +
          "'startAt' is defined by the rest-source."
  )
  @NumberSchema(minimum = 0, defaultValue = 0)
  Integer indexStart();

  /**
   * Like the start index, it has a lower bound and default of 0 and no upper bound.
   */
  @Property(
      required = true,
      order = 2,
      title = "Batch Size",
      description = "Size of objects retrieved per page to be mapped to the ${LW_BATCH_SIZE} variable configured " +
          "in the data request's query params. " +
          "How to use: configure 'Batch Size: 25', and configure queryParam 'maxSize=${LW_BATCH_SIZE}', " +
          "where 'maxSize' is defined by the rest-source"
  )
  @NumberSchema(minimum = 0, defaultValue = 0)
  Integer batchSize();

  /**
   * Accepts either a plain key or a JsonPath expression, and is read together with the stop
   * condition value below.
   */
  @Property(
      required = true,
      order = 3,
      title = "Stop Condition Key",
      description = "Key for the condition that needs to be met in order to stop the pagination. " +
          "This property also accepts JsonPath expressions."
  )
  @StringSchema
  String paginationStopConditionKey();

  /**
   * Declared as a string, so numeric or boolean stop values are entered as text, and an empty list
   * is written as [].
   */
  @Property(
      required = true,
      order = 4,
      title = "Stop Condition Value",
      description = "Value for the condition that needs to be met in order to stop the pagination. " +
          "In case the condition value refers to a List, the stop condition must be []"
  )
  @StringSchema
  String paginationStopConditionValue();
}
