/*
 * Declares the schema-annotated configuration model of the SiteCore connector.
 * SiteCoreConfig.Properties merges the plugin's own fields with retry, HTTP client, timeout,
 * proxy, checker and database mixins, so a single properties() object carries all of them. The
 * fetcher reads itemPaths from it. The HTTP client provider reads timeouts, connections and proxy
 * settings from it, and takes the per-route limit from coreProperties().
 */
package com.ixsadex.connector.plugins.sitecore.config;

import com.ixsadex.connector.components.httpclient.config.ProxyConfig;
import com.ixsadex.fusion.connector.checker.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

@RootSchema(title = "SiteCore (v2)",
            description = "Connector for SiteCore",
            category = "File System")
public interface SiteCoreConfig extends ConnectorConfig<SiteCoreConfig.Properties> {

  /**
   * Overrides the inherited accessor only to mark it required; its type is fixed by the
   * ConnectorConfig type argument.
   */
  @Override
  @Property(required = true)
  Properties properties();

  @Property(required = true)
  String parserId();
  
  /**
   * Each extended interface adds its own accessors, such as connections() from
   * SiteCoreHttpClientConfig, timeouts() from SiteCoreHttpTimeoutsConfig and databaseProperties()
   * from SiteCoreDatabaseConfig, so a field added to a mixin shows up here with no change to this
   * interface.
   */
  interface Properties
  extends ConnectorPluginProperties, RetryConfig, SiteCoreHttpClientConfig, SiteCoreHttpTimeoutsConfig, ProxyConfig,
      SizeLimitConfig, ExtensionConfig, RegexConfig, DepthLimitConfig, MimeTypeConfig, SiteCoreDatabaseConfig {
    

    @Property(
        title = "SiteCore server URL",
        description = "SiteCore server root URL (https://<server>)",
        required = true,
        order = 1)
    String sitecoreServerURL();

    @Property(
        title = "SiteCore username",
        description = "An administrator SiteCore username",
        required = true,
        order = 2)
    String sitecoreUsername();

    @Property(
        title = "SiteCore password",
        description = "The password of the administrator user",
        required = true,
        order = 3)
    @StringSchema(encrypted = true)
    String sitecorePassword();
    
    /**
     * minItems = 1 guarantees at least one root; on the first fetch call each entry becomes its
     * own INITIAL_ITEM candidate, so each path is crawled as a separate root with its own
     * checkpoint.
     */
    @Property(
        title = "Item paths to index",
        description = "A list of SiteCore Item paths to be indexed ex. '/sitecore/content/Home' ",
        required = true,
        order = 4)
    @ArraySchema(minItems = 1, defaultValue = "[ \"/sitecore/content/Home\" ]")
    List<String> itemPaths();
    
    @Property(
        title = "SiteCore context database",
        description = "SiteCore context database to use when accessing SiteCore. For example: master, web, core. If you leave this blank, the connector will pick the default database associated with your current user.",
        order = 5)
    String sitecoreDatabase();
    
    /**
     * Boxed Boolean with a schema default of true; it is marked advanced, so it appears among the
     * advanced settings rather than the main ones.
     */
    @Property(
        title = "Index item metadata",
        description = "If enabled, the item metadata will be added to the indexed document",
        required = true,
        order = 6, hints = {"advanced"})
    @BooleanSchema(defaultValue = true)
    Boolean indexMetadata();
  }
}
