// Stand-in for the connector host's plugin API: the graph security mixin.
package com.ixsadex.fusion.connector.plugin.api.config.security;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;

public interface GraphSecurityConfig extends Model {

  Properties security();

  interface Properties extends Model {

    @BooleanSchema(defaultValue = false)
    boolean enabled();
  }
}
