/*
 * Schema for one set of HTTP credentials scoped to a host, a port and an optional realm;
 * DigestAuthConfig extends it unchanged.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BasicAuthConfig extends Model {

  /**
   * Per its description, * in place of a host name matches every host.
   */
  @SchemaAnnotations.Property(
      title = "Host",
      description = "The host of the site. You can specify * to authenticate against any host. (Warning authentication cookies will be send to any host)",
      order = 1
  )
  @SchemaAnnotations.StringSchema
  String host();

  /**
   * The schema bounds the port to -1 through 65535, where -1 stands for any port; for example, 443
   * limits the credentials to that one port.
   */
  @SchemaAnnotations.Property(
      title = "Port",
      description = "The port. You can specify -1 to authenticate against any port",
      order = 2
  )
  @SchemaAnnotations.NumberSchema(minimum = -1d, maximum = 65535d)
  Integer port();

  @SchemaAnnotations.Property(
      title = "Realm",
      description = "The realm for the site, if applicable",
      order = 3
  )
  @SchemaAnnotations.StringSchema
  String realm();

  @SchemaAnnotations.Property(
      title = "Username",
      description = "The username to use for authentication.",
      order = 4
  )
  @SchemaAnnotations.StringSchema
  String username();

  /**
   * Carries the secret hint, unlike the other fields.
   */
  @SchemaAnnotations.Property(
      title = "Password",
      description = "The password to use for authentication.",
      order = 5,
      hints = "secret"
  )
  @SchemaAnnotations.StringSchema
  String password();
}
