/*
 * Schema model for the scope that credentials apply to: scheme, host, port and realm, with titles,
 * allowed values and defaults declared by the schema annotations.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface AuthScopeConfig extends Model {

  @Property(title = "Auth scope settings")
  Properties authScopeConfig();

  interface Properties extends Model {

    /**
     * Allowed values are basic, digest and ntlm, one for each of the credential models that
     * Configurator pairs with a scope.
     */
    @Property(title="Authentication Scheme", description="The type of HTTP authentication scheme.")
    @StringSchema(allowedValues = {"basic", "digest", "ntlm"})
    String scheme();

    @Property(title="Host", description="Host")
    @StringSchema
    String host();

    /**
     * Schema default is -1; as a boxed Integer the value can also come back null.
     */
    @Property(title="Port", description="Port")
    @NumberSchema(defaultValue = -1)
    Integer port();

    @Property(title="Realm", description="Realm")
    @StringSchema
    String realm();
  }
}
