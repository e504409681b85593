// Stand-in for the connector host's plugin API: the security trimming mixin.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;

public interface SecurityTrimmingConfig extends Model {

  Properties securityTrimmingProperties();

  interface Properties extends Model {

    @BooleanSchema(defaultValue = false)
    Boolean enableSecurityTrimming();
  }
}
