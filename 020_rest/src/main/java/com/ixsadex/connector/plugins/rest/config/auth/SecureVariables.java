package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Key/value pair for secret auth inputs. The value's secret hint marks it as sensitive for the
 * form, and encrypted = true flags it as encrypted in the schema, as for the basic-auth password.
 */
public interface SecureVariables extends Model {

  @Property(
      title = "Key Name",
      description = "Key that saves the secret value, e.g. username key",
      order = 1
  )
  @StringSchema(minLength = 1)
  String keyName();

  /**
   * Must not be empty when set. The field is not marked required.
   */
  @Property(
      title = "Secret Value",
      description = "Secret Value for authentication, e.g. password value",
      hints = "secret",
      order = 2
  )
  @StringSchema(minLength = 1, encrypted = true)
  String secretValue();
}
