/*
 * Configures the cache of folder collaboration sets used during incremental crawls.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxIncrementalCrawlingConfig extends Model {

  /**
   * Defaults to 1000 entries.
   */
  @SchemaAnnotations.Property(
      order = 1,
      title = "Folder collaborations cache size",
      description = "Size of the folder collaborations cache"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 1000)
  Integer cacheSize();

  /**
   * Given in minutes; the default is 5.
   */
  @SchemaAnnotations.Property(
      order = 2,
      title = "Folder collaborations cache expiration time",
      description = "Time in minutes before removing a folder collaboration set"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 5)
  Integer cacheExpirationTime();
}
