/*
 * Holds the single OAuth setting, a refresh token.
 */
package com.ixsadex.connector.plugins.box.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxOAuthProperties extends Model {

  /**
   * A plain string schema with no encryption flag or required flag.
   */
  @SchemaAnnotations.Property(
      title = "OAuth Refresh Token",
      description = "OAuth Refresh token"
  )
  @SchemaAnnotations.StringSchema
  String refreshToken();

}
