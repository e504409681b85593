/*
 * Holds optional proxy settings. None of the three fields is required, and none has a default.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxProxyProperties extends Model {

  /**
   * Accepts only "HTTP" or "SOCKS".
   */
  @SchemaAnnotations.Property(
      order = 1,
      title = "Proxy type",
      description = "Type of proxy to use."
  )
  @SchemaAnnotations.StringSchema(allowedValues = {"HTTP", "SOCKS"})
  String proxyType();

  @SchemaAnnotations.Property(
      order = 2,
      title = "Proxy host",
      description = "The address to use when connecting through the proxy."
  )
  @SchemaAnnotations.StringSchema
  String proxyHost();

  /**
   * A number with no range set in the schema, so bounds are not checked here.
   */
  @SchemaAnnotations.Property(
      order = 3,
      title = "Proxy port",
      description = "The port to use when connecting through the proxy."
  )
  @SchemaAnnotations.NumberSchema
  Integer proxyPort();

}
