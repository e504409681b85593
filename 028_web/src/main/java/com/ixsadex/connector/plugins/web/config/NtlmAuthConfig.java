/*
 * Adds the NTLM domain and workstation name, each a plain string at orders 6 and 7, to the
 * inherited basic authentication settings.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface NtlmAuthConfig extends BasicAuthConfig {

  String DOMAIN_TITLE = "Domain";
  String DOMAIN_DESC = "The NTLM Domain";
  String WORKSTATION_TITLE = "Workstation";
  String WORKSTATION_DESC = "The NTLM Workstation name";

  @Property(title = DOMAIN_TITLE, description = DOMAIN_DESC, order = 6)
  @StringSchema
  String domain();

  @Property(title = WORKSTATION_TITLE, description = WORKSTATION_DESC, order = 7)
  @StringSchema
  String workstation();
}
