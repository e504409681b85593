/*
 * Sizes and expires the user cache that keeps connections for impersonation. Through inheritance
 * it appears inside the authentication settings.
 */
package com.ixsadex.connector.plugins.box.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxUserCacheProperties extends Model {
  /**
   * Defaults to 2000 entries.
   */
  @SchemaAnnotations.Property(order = 1, title = "User cache size", description = "Size of the user cache to save connection for impersonation")
  @SchemaAnnotations.NumberSchema(defaultValue = 2000)
  Integer userCacheSize();

  /**
   * Given in minutes with a default of 5, and counted from the last read or write of each entry.
   */
  @SchemaAnnotations.Property(
      order = 2,
      title = "User cache expiration time",
      description = "Time (minutes) before removing an item from the cache since it was last accessed by a read or a write"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 5)
  Integer userCacheExpirationTime();
}
