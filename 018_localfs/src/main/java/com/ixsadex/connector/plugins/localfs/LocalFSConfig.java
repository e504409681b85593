/*
 * Declares the local file system connector's configuration as a schema. The root config has one
 * required properties object, which joins the file system crawl settings with size limit, name
 * pattern and depth limit settings. The annotations supply the titles, descriptions and required
 * flags.
 */
package com.ixsadex.connector.plugins.localfs;

import com.ixsadex.connector.plugins.localfs.fs.config.FSProperties;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;

@RootSchema(
    title = "Local File System",
    description = "A connector that crawls folders and files of the file system the connector runs on.",
    category = "Filesystem")
public interface LocalFSConfig extends ConnectorConfig<LocalFSConfig.Properties> {

  /**
   * Required, so a config without the properties object does not pass schema validation.
   */
  @Override
  @Property(title = "Local File System properties", required = true)
  Properties properties();

  /**
   * FSFetchInputValidator casts these properties to SizeLimitConfig and NamePatternConfig, and
   * LocalFSDepthLimitValidator reads the depth limit.
   */
  interface Properties extends FSProperties, SizeLimitConfig, NamePatternConfig, DepthLimitConfig {

    /**
     * Overridden only to attach this title, description and required flag to the depth limit
     * accessor inherited from DepthLimitConfig.
     */
    @Override
    @Property(title = "Depth limit", description = "How deep below an initial path the crawl goes; -1: no limit.",
        required = true)
    DepthLimitConfig.Properties depthLimitConfig();
  }
}
