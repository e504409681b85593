/*
 * Adapts the shared HTTP client basic-auth properties for the REST connector by also extending
 * RestAuth, so it sits among the auth variants.
 */
package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.connector.components.httpclient.config.authentication.BasicAuthConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Supported Basic Auth configuration for Rest Connector.
 */
public interface RestBasicAuthProperties extends BasicAuthConfig.Properties, RestAuth {

  @Property(
      title = "User",
      description = "User to perform the Basic Authentication to the Rest API Source.",
      required = true,
      order = 1
  )
  @StringSchema(minLength = 1)
  String user();

  /**
   * The secret may be any credential, such as a password or API key; encrypted = true flags it as
   * sensitive in the schema, and minLength 1 rejects an empty value.
   */
  @Property(
      title = "Secret",
      description = "Secret value to perform the Basic Authentication to the Rest API Source. For example: password, API Key, etc",
      required = true,
      order = 2
  )
  @StringSchema(minLength = 1, encrypted = true)
  String password();

}
