/*
 * Describes a custom authentication request as one RestAuth variant: the URL to call, GET or POST
 * with POST as the default, header and query pairs, a raw JSON body and secure variables to use
 * inside that request definition. It reuses the same header and query pair types as data requests,
 * so both kinds of request share one pair format.
 */
package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.connector.plugins.rest.config.HeadersProperties;
import com.ixsadex.connector.plugins.rest.config.QueriesProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface CustomAuthProperties extends RestAuth {

  @Property(
      title = "Auth URL",
      description = "URL to use for the auth request definition",
      order = 1
  )
  @StringSchema
  String authUrl();

  /**
   * Only secure variables are offered here; their values are flagged encrypted, unlike plain
   * variables.
   */
  @Property(
      title = "Secure Authentication Variables",
      description = "Variables to use within the auth request definition",
      order = 2
  )
  @ArraySchema
  List<SecureVariables> secureVariables();

  @Property(
      title = "Http Method Types",
      description = "Http Method to use for the request",
      order = 2
  )
  @StringSchema(
      allowedValues = {"GET", "POST"},
      defaultValue = "POST"
  )
  String httpMethod();

  @Property(
      title = "Headers",
      description = "Headers to use within the auth request",
      order = 3
  )
  @ArraySchema
  List<HeadersProperties> headers();

  @Property(
      title = "Queries",
      description = "Queries to use within the auth request",
      order = 4
  )
  @ArraySchema
  List<QueriesProperties> queries();

  @Property(
      title = "Body Auth Request",
      description = "Body Auth Request in Json Format",
      hints = {
        "lengthy",
        "code"},
      order = 5
  )
  @StringSchema
  String bodyAuthRequest();

}
