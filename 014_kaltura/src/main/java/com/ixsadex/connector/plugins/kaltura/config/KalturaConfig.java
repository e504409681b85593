/*
 * Declares the root configuration schema for the Kaltura connector, grouping authentication, proxy
 * and application settings under one properties object. The framework builds instances from this
 * interface, and ConfigWrapper reads them.
 */
package com.ixsadex.connector.plugins.kaltura.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.security.GraphSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;

@RootSchema(title = "Kaltura (v2)", description = "Kaltura connector", category = "Repository")
public interface KalturaConfig extends ConnectorConfig<KalturaConfig.Properties> {
  @Override
  @Property(title = "Properties", required = true)
  Properties properties();

  /**
   * Also extends GraphSecurityConfig, so the framework's graph security options sit beside the
   * three Kaltura groups.
   */
  interface Properties extends ConnectorPluginProperties, GraphSecurityConfig {
    @Property(title = "Authentication Settings", required = true, order = 1)
    AuthenticationProperties authenticationProperties();

    /**
     * Unlike authentication, the proxy and application groups are not marked required.
     */
    @Property(title = "Proxy Settings", order = 2)
    ProxyProperties proxyProperties();

    @Property(title = "Application Settings", order = 3)
    ApplicationProperties applicationProperties();
  }
}
