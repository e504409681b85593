/*
 * Holds one non-secret key/value pair for an auth request; both strings declare minLength 1, so an
 * empty key or value is rejected, and unlike the secure variant the value is not flagged
 * encrypted.
 */
package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface PlainVariables extends Model {

  @Property(
      title = "Key Name",
      description = "Key that saves the value, e.g. username key",
      order = 1
  )
  @StringSchema(minLength = 1)
  String keyName();

  @Property(
      title = "Key Value",
      description = "Key value, e.g. email@email.com",
      order = 2
  )
  @StringSchema(minLength = 1)
  String keyValue();
}
