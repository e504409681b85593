/*
 * Schema model for two connection timeouts, both integer milliseconds with schema-enforced bounds
 * and defaults.
 */
package com.ixsadex.connector.plugins.ftp.config.connection;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface ConnectionProperties extends Model {
  /**
   * Allowed range is 1 to 300000 ms (five minutes), defaulting to 30000 ms.
   */
  @Property(
      title = "Connection Timeout",
      description = "Maximum time (in milliseconds) to establish a connection to the server",
      order = 1
  )
  @NumberSchema(minimum = 1, maximum = 300000, defaultValue = 30000)
  int connectionTimeout();

  /**
   * Allowed up to 900000 ms (fifteen minutes), defaulting to 60000 ms.
   */
  @Property(
      title = "Data Timeout",
      description = "Maximum time (in milliseconds) to wait for a server response or data during operations",
      order = 2
  )
  @NumberSchema(minimum = 1, maximum = 900000, defaultValue = 60000)
  int dataTimeout();

}
