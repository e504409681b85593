/*
 * Forms the root schema of the Box connector configuration. The top level carries the required
 * plugin properties and parser id. The nested Properties interface combines the framework's
 * plugin, item limit, size limit, retry and static security interfaces with Box-specific groups,
 * ordered one to eight. Other code reaches credentials through
 * properties().authenticationProperties(), as the system user manager does.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.connectors.components.config.ItemRetryConfig;
import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.security.StaticSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

/**
 * The title and description here are what the connector picker shows. The category places it with
 * file system sources.
 */
@SchemaAnnotations.RootSchema(
        title = "Box (v2)",
        description = "Connector for Box.com. This connector can work in one of two ways: 1) It can crawl a single user's " +
                "files (and files shared with that user) using OAuth, or 2) It " +
                " supports a JWT Service account method that will crawl all users in an enterprise using Box.com's \"As-User\" " +
                "header to simulate each user. For large distributed accounts, JWT Service Account is recommended. Otherwise you " +
                "need to explicitly provide a single user access to every file you want to crawl.",
        category = "FileSystem"
)
public interface BoxConfig extends ConnectorConfig<BoxConfig.Properties> {


  // *****************************
  // Box plugin properties

  @Override
  @SchemaAnnotations.Property(title = "Box properties", required = true)
  Properties properties();

  /**
   * Required alongside the properties, so a configuration without a parser id fails schema
   * validation.
   */
  @SchemaAnnotations.Property(required = true)
  String parserId();

  /**
   * Plugin Properties
   */
  interface Properties extends
          ConnectorPluginProperties,
          MaximumItemLimitConfig,
          SizeLimitConfig,
          ItemRetryConfig,
          StaticSecurityConfig {

    /**
     * Required; it holds the folder list and the include and exclude filters.
     */
    @SchemaAnnotations.Property(order = 1, title = "Box application", required = true, description = "Box application to crawl.")
    @SchemaAnnotations.ArraySchema(minItems = 1)
    BoxApplicationProperties application();

    /**
     * Required, because every connection needs the key and secret defined there.
     */
    @SchemaAnnotations.Property(order = 2, title = "Authentication settings", required = true)
    BoxAuthenticationProperties authenticationProperties();
    /**
     * The groups from order 3 onward carry the "advanced" hint, and none of them is marked
     * required.
     */
    @SchemaAnnotations.Property(order = 3, title = "Proxy settings", hints = "advanced")
    BoxProxyProperties proxyProperties();
    @SchemaAnnotations.Property(order = 4, title = "Connection settings", hints = "advanced")
    BoxConnectionProperties connectionsConfig();
    @SchemaAnnotations.Property(order = 5, title = "Incremental crawling settings", hints = "advanced")
    BoxIncrementalCrawlingConfig incrementalCrawlingConfig();
    /**
     * Narrows the inherited limit interfaces to their nested Properties types so each appears as
     * its own titled group.
     */
    @SchemaAnnotations.Property(order = 6, title = "Item Count Limit", hints = {"advanced"})
    MaximumItemLimitConfig.Properties maximumItemLimitConfig();
    @SchemaAnnotations.Property(order = 7, title = "Item Size Limits", hints = {"advanced"})
    SizeLimitConfig.Properties sizeLimitProperties();
    @SchemaAnnotations.Property(order = 8, title = "Item retry settings", hints = {"advanced"})
    ItemRetryConfig.Properties itemRetryProperties();
  }
}
