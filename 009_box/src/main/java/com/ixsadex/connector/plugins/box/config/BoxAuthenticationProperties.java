/*
 * Groups the Box credentials: the JWT and OAuth sub-settings, a required API key and secret, and
 * the user cache fields inherited from BoxUserCacheProperties.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.connector.plugins.box.config.auth.BoxJwtAuthProperties;
import com.ixsadex.connector.plugins.box.config.auth.BoxOAuthProperties;
import com.ixsadex.connector.plugins.box.config.auth.BoxUserCacheProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxAuthenticationProperties extends BoxUserCacheProperties, Model {

  @SchemaAnnotations.Property(order = 1, title = "JWT Authentication settings")
  BoxJwtAuthProperties jwtProperties();

  @SchemaAnnotations.Property(order = 2, title = "OAuth Authentication settings")
  BoxOAuthProperties oAuthProperties();

  /**
   * Required and stored as a plain string. Only the secret below is flagged for encryption.
   */
  @SchemaAnnotations.Property(
          title = "API Key",
          description = "The box API Key",
          order = 3,
          required = true
  )
  @SchemaAnnotations.StringSchema
  String apiKey();

  /**
   * Required, and flagged encrypted = true so the schema treats it as a secret.
   */
  @SchemaAnnotations.Property(
          title = "API Secret",
          description = "The Box API Secret",
          order = 4,
          required = true
  )
  @SchemaAnnotations.StringSchema(encrypted = true)
  String apiSecret();

  /**
   * Holds three constants, JWT, OAUTH and UNKNOWN. Nothing in this interface chooses among them.
   */
  enum AUTH_TYPE {
    JWT,
    OAUTH,
    UNKNOWN
  }
}
