/*
 * Schema model for basic authentication: a required user and a required password, each at least
 * one character, with the password marked encrypted.
 */
package com.ixsadex.connector.components.httpclient.config.authentication;

import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface BasicAuthConfig extends AuthConfig{
  @Property(title = "Basic Authentication")
  Properties basicAuthProperties();
  /**
   * Holds the same fields as DigestAuthConfig.Properties, but as a distinct type it lets
   * Configurator's overloads tell the schemes apart.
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
