/*
 * Narrows the generic timeouts block to SiteCore bounds by overriding timeouts() with a subtype
 * whose two fields redeclare their own defaults and limits.
 */
package com.ixsadex.connector.plugins.sitecore.config;

import com.ixsadex.connector.components.httpclient.config.TimeoutsConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SiteCoreHttpTimeoutsConfig extends TimeoutsConfig {

  @Override
  @Property
  SiteCoreHttpTimeoutsConfig.Properties timeouts();

  @ObjectSchema(
      title = "Http timeout options",
      description = "A set of options for configuring the http client timeouts."
  )
  interface Properties extends TimeoutsConfig.Properties {
    /**
     * Defaults to 300000 ms (5 minutes), with a cap of 600000 ms (10 minutes).
     */
    @Property(order = 1)
    @NumberSchema(defaultValue = 300000, minimum = 0, maximum = 600000)
    int readTimeoutMs();
    
    /**
     * Defaults to 60000 ms (1 minute), with a cap of 300000 ms (5 minutes).
     */
    @Property(order = 2)
    @NumberSchema(defaultValue = 60000, minimum = 0, maximum = 300000)
    int connectTimeoutMs();
  }
}
