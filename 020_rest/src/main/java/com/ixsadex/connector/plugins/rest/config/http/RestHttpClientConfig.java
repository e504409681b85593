/*
 * Defines the schema-annotated HTTP client settings as a single nested properties object whose two
 * timeouts carry bounds and defaults for the generated configuration form.
 */
package com.ixsadex.connector.plugins.rest.config.http;

import com.ixsadex.connector.components.httpclient.config.TimeoutsConfig;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RestHttpClientConfig extends Model {

  @Property
  Properties httpClientProperties();

  @ObjectSchema(title = "Http Client Settings", description = "A set of options for configuring the http client.")
  interface Properties extends TimeoutsConfig.Properties {

    /**
     * Bounded to 0..600000 ms (ten minutes), with a default of 300000 ms (five minutes).
     */
    @Property(order = 1)
    @NumberSchema(minimum = 0, maximum = 600000, defaultValue = 300000)
    int readTimeoutMs();

    /**
     * Capped at 300000 ms, half the read ceiling, and defaults to 60000 ms, one minute.
     */
    @Property(order = 2)
    @NumberSchema(minimum = 0, maximum = 300000, defaultValue = 60000)
    int connectTimeoutMs();
  }

}
