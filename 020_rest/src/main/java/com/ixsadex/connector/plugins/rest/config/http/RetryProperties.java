/*
 * Declares a schema-annotated model of retry settings: how many times a request is retried and the
 * longest wait between retries. Annotations set the defaults and bounds, not code.
 */
package com.ixsadex.connector.plugins.rest.config.http;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RetryProperties extends Model {

  @Property(
      title = "Retry Count",
      description = "Number of attempts a request will be retried",
      order = 1)
  @NumberSchema(
      defaultValue = 3,
      minimum = 1,
      maximum = 36)
  int retryCount();

  /**
   * The default of 60000 is also the maximum, so an unset value gets the longest wait the 1000 to
   * 60000 range allows.
   */
  @Property(
      title = "Maximum Delay Time",
      description = "The maximum wait time in milliseconds between retries.",
      order = 2)
  @NumberSchema(
      defaultValue = 60000,
      minimum = 1000,
      maximum = 60000)
  int maxDelayTime();

}
