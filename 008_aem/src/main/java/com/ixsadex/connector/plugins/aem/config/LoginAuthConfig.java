/*
 * Holds the login credential pair. When its username is not blank, ConfigWrapper takes this
 * username and password in place of the deprecated top-level fields.
 */
package com.ixsadex.connector.plugins.aem.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface LoginAuthConfig extends Model {

  @Property(name = "username", title = "AEM username", description =
      "Username to use for authentication. The user should have sufficient permissions to read content paths and access Users/Group APIs in case Security Trimming is needed", order = 1)
  String username();

  /**
   * Marked encrypted in the schema. ConfigWrapper copies it as given, even when it is blank.
   */
  @Property(name = "password", title = "AEM password", description =
      "Password to use for authentication.", hints = "secret", order = 2)
  @StringSchema(encrypted = true)
  String password();
}
