/*
 * Schema model for two timeouts in milliseconds: read, from 0 to 60000 with default 1000, and
 * connect, from 0 to 180000 with default 3000.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface TimeoutsConfig extends Model {
  @Property(title = "Timeout Settings")
  Properties timeouts();
  interface Properties extends Model {
    @Property
    @NumberSchema(defaultValue = 1000, minimum = 0, maximum = 60000)
    int readTimeoutMs();

    @Property
    @NumberSchema(defaultValue = 3000, minimum = 0, maximum = 180000)
    int connectTimeoutMs();
  }
}
