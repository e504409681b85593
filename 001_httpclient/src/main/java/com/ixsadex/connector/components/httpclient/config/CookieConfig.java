/*
 * Schema model for a cookie policy string restricted to DEFAULT or IGNORE, defaulting to IGNORE.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface CookieConfig extends Model {
  @Property(title = "Cookie Settings")
  Properties cookies();

  interface Properties extends Model {

    @Property(title = "Cookie Policy")
    @StringSchema(allowedValues = {"DEFAULT", "IGNORE"}, defaultValue = "IGNORE")
    String policy();
  }

  /**
   * The constants match the allowed strings, so Policies.valueOf(policy()) converts any allowed
   * value.
   */
  enum Policies {
    DEFAULT,
    IGNORE
  }
}
