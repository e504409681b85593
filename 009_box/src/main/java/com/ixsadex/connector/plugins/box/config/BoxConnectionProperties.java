/*
 * Lists the HTTP settings for reaching the Box API: timeouts, page size and two hidden endpoint
 * URLs with defaults.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxConnectionProperties extends Model {

  /**
   * Given in milliseconds; the default 120,000 is two minutes. The connect timeout below uses the
   * same unit and default.
   */
  @SchemaAnnotations.Property(order = 2, title = "API Read Timeout (ms)", description = "The box api read timeout in milliseconds.")
  @SchemaAnnotations.NumberSchema(defaultValue = 120_000)
  Integer readTimeout();

  @SchemaAnnotations.Property(order = 3, title = "API Connection Timeout (ms)", description = "The box api connection timeout in milliseconds.")
  @SchemaAnnotations.NumberSchema(defaultValue = 120_000)
  Integer connectTimeout();

  /**
   * Bounded to 1 through 1000, and the default already sits at the upper bound of 1000.
   */
  @SchemaAnnotations.Property(order = 4, title = "Request page size", description = "Maximum number of items per paginated request")
  @SchemaAnnotations.NumberSchema(defaultValue = 1000, minimum = 1, maximum = 1000)
  Integer pageSize();

  /**
   * Hidden: where the API is; another address (a local stand-in) only for trying the connector.
   */
  @SchemaAnnotations.Property(order = 5, title = "API base URL", hints = "hidden")
  @SchemaAnnotations.StringSchema(defaultValue = "https://api.box.com/2.0/")
  String baseUrl();

  /**
   * Hidden: where access tokens are requested (OAuth refresh and JWT).
   */
  @SchemaAnnotations.Property(order = 6, title = "API token URL", hints = "hidden")
  @SchemaAnnotations.StringSchema(defaultValue = "https://api.box.com/oauth2/token")
  String tokenUrl();
}
