/*
 * Schema model for a proxy: its URL and optional credentials, with the password marked encrypted
 * in the schema like the passwords of the authentication models.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ProxyConfig extends Model {

  @Property
  Properties proxyProperties();

  @ObjectSchema(title = "Proxy options", description = "A set of options for configuring the proxy.")
  interface Properties extends Model {

    /**
     * Must have at least one character when present, yet is not marked required.
     */
    @Property(title = "Proxy URL",
        description = "The proxy URL")
    @StringSchema(minLength = 1)
    String url();

    @Property(title = "Proxy username", description = "Proxy username")
    @StringSchema(minLength = 1, defaultValue = "")
    String username();

    /**
     * Not required either, so a proxy can be described by its URL alone.
     */
    @Property(title = "Proxy password", description = "Proxy password")
    @StringSchema(encrypted = true, minLength = 1)
    String password();

  }
}
