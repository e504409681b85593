// Stand-in for the connector host's plugin API: the static security mixin (it carries security trimming too).
package com.ixsadex.fusion.connector.plugin.api.config.security;

import com.ixsadex.fusion.connector.plugin.api.config.SecurityTrimmingConfig;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;

public interface StaticSecurityConfig extends SecurityTrimmingConfig {

  Properties security();

  interface Properties extends Model {

    @BooleanSchema(defaultValue = false)
    Boolean enabled();
  }
}
