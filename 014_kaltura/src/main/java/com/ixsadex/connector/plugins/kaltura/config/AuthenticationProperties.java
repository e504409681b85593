/*
 * Defines the required settings for reaching the Kaltura API and opening an admin session.
 * ClientWrapper reads them through ConfigWrapper when it builds the client.
 */
package com.ixsadex.connector.plugins.kaltura.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface AuthenticationProperties extends Model {
  @Property(title = "Kaltura endpoint", description = "Kaltura endpoint", required = true, order = 1)
  @StringSchema(minLength = 1, defaultValue="https://www.kaltura.com/")
  String endpoint();

  @Property(title = "User ID", description = "User ID", required = true, order = 2)
  @StringSchema(minLength = 1)
  String userId();

  /**
   * Marked encrypted in the schema because it is the secret from which ClientWrapper generates the
   * admin session.
   */
  @Property(title = "Administrator Secret", description = "Administrator Secret", required = true, order = 3)
  @StringSchema(minLength = 1, encrypted = true)
  String userSecret();

  /**
   * Required because ConfigWrapper.getPartnerId unboxes it to an int, and a null there would throw
   * NullPointerException.
   */
  @Property(title = "Partner ID", description = "Partner ID", required = true, order = 4)
  @NumberSchema
  Integer partnerId();

}
