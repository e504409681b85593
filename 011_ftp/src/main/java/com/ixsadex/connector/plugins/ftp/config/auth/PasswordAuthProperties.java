/*
 * Schema model for password authentication, holding one password value that the schema hints mark
 * as secret.
 */
package com.ixsadex.connector.plugins.ftp.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Configuration properties for password-based authentication.
 */
public interface PasswordAuthProperties extends Model {

  /**
   * Not marked required, so it may be left unset, which the description ties to anonymous FTP/FTPS
   * login.
   */
  @Property(
      title = "Password",
      description = "Password associated with the username. This value is stored as a secret.",
      hints = "secret",
      order = 1
  )
  @StringSchema
  String password();
}
