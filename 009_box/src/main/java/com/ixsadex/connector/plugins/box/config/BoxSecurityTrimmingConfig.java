/*
 * Narrows the generic security-trimming configuration to a connector-specific properties type,
 * with no members of its own yet.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.fusion.connector.plugin.api.config.SecurityTrimmingConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxSecurityTrimmingConfig extends SecurityTrimmingConfig {

  interface Properties extends SecurityTrimmingConfig.Properties{
  }

  /**
   * A covariant override narrows the return type and marks the properties block as required in the
   * schema.
   */
  @Override
  @SchemaAnnotations.Property(required = true)
  BoxSecurityTrimmingConfig.Properties securityTrimmingProperties();
}
