/*
 * Schema model for digest authentication: a required user and a required password, each at least
 * one character, with the password marked encrypted.
 */
package com.ixsadex.connector.components.httpclient.config.authentication;

import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface DigestAuthConfig extends AuthConfig{
  @Property(title = "Digest Authentication")
  Properties digestAuthProperties();
  /**
   * Kept apart from BasicAuthConfig.Properties so the Configurator overloads resolve to digest
   * handling by type.
   */
  interface Properties extends AuthConfig.Properties {
    @Property(title="User", description="user", required = true)
    @StringSchema(minLength = 1)
    String user();

    @Property(title="Password", description="password", required = true)
    @StringSchema(minLength = 1, encrypted = true)
    String password();
  }
}
