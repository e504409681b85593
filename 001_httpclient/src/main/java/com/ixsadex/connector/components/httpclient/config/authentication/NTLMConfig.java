/*
 * Schema model for NTLM authentication: a required user and password plus optional domain and
 * workstation, ordered 1 to 4 for display, with the password marked encrypted.
 */
package com.ixsadex.connector.components.httpclient.config.authentication;

import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface NTLMConfig extends AuthConfig {
  @Property(title = "NTLM Authentication")
  Properties ntlmProperties();
  interface Properties extends AuthConfig.Properties {
    @Property(title="User", description="User", required = true, order = 1)
    @StringSchema(minLength = 1)
    String user();

    @Property(title="Password", description="Password", required = true, order = 2)
    @StringSchema(minLength = 1, encrypted = true)
    String password();

    /**
     * Domain and workstation are optional, but if given each must have at least one character, as
     * the schema's minimum length requires.
     */
    @Property(title="Domain", description="Domain", order = 3)
    @StringSchema(minLength = 1)
    String domain();

    @Property(title="Workstation", description="Workstation", order = 4)
    @StringSchema(minLength = 1)
    String workstation();

  }
}
