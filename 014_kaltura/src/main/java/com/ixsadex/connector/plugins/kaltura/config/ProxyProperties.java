/*
 * Declares the optional proxy host and port that ClientWrapper applies only when each one is set.
 */
package com.ixsadex.connector.plugins.kaltura.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ProxyProperties extends Model {
  @Property(title = "Proxy", description = "Proxy", order = 1)
  @StringSchema
  String proxy();

  @Property(title = "Proxy port", description = "Proxy port", order = 2)
  @NumberSchema
  Integer proxyPort();
}
