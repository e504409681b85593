/*
 * Retry settings for failed requests: a retry count from 0 to 36, default 3, and a maximum delay
 * between attempts from 1000 to 300000 ms, default 60000, which is one minute.
 */
package com.ixsadex.connector.plugins.ftp.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RetryProperties extends Model {

  @Property(
      title = "Retry Count",
      description = "Number of attempts a request will be retried. Set to 0 to disable retrying.",
      order = 1
  )
  @NumberSchema(defaultValue = 3, minimum = 0, maximum = 36)
  int retryCount();

  @Property(
      title = "Maximum Delay Time",
      description = "The maximum wait time in milliseconds between retries.",
      order = 2
  )
  @NumberSchema(defaultValue = 60000, minimum = 1000, maximum = 300000)
  int maxDelayTime();
}
