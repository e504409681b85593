/*
 * Declares how failed AEM requests are retried. AEMConfig reaches it through retryProperties().
 */
package com.ixsadex.connector.plugins.aem.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

@RootSchema(title = "Groups", description = "Retry Options", category = "object")
public interface RetryConfig extends Model {

  @Property
  Properties properties();

  @ObjectSchema(title = "Retry Options",
      description = "A set of options for configuring requests retry behavior.")
  interface Properties extends Model {

    /**
     * ConfigWrapper unboxes this into an int, so the value must be non-null when the wrapper is
     * built.
     */
    @Property(name = "maxRetries", title = "Max Retries", description =
        "If request to AEM fails it will be retried this amount of times", order = 8)
    @NumberSchema(defaultValue = 3)
    Integer maxRetries();

    /**
     * This is also unboxed into an int by ConfigWrapper, so it needs a non-null value too.
     */
    @Property(name = "retryDelay", title = "Retry Delay (ms)", description =
        "Time to wait, in milliseconds, between each retry", order = 9)
    @NumberSchema(defaultValue = 1000)
    Integer retryDelay();
  }
}
