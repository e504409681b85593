package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

/**
 * Token request settings. The request goes to oAuthServiceUrl plus oAuthEndpoint and uses POST
 * unless GET is chosen. Its key/value pairs come from plain and secure variable lists.
 * oAuthValuesLocation picks where they go: request params, headers, a JSON body or a URL-encoded
 * body, with request params as the default. The token is read from the response at
 * accessTokenPath, which takes a plain path or a JsonPath such as $.objects[*]. It is then put
 * into the header template, so "Bearer ${LW_ACCESS_TOKEN}" with token abc becomes "Bearer abc".
 * All fields except the two variable lists are required.
 */
public interface OAuthProperties extends RestAuth {

  /**
   * Service to perform the OAuth call
   * @return a URL
   */
  @Property(
      title = "OAuth Service URL",
      description = "URL to the service from where to extract the OAuth data",
      required = true,
      order = 1
  )
  @StringSchema
  String oAuthServiceUrl();

  /**
   * The endpoint path once the host has been specified.
   * @return a URL path
   */
  @Property(
      title = "OAuth Endpoint path",
      description = "Endpoint path for OAuth data. For example: /services/oauth2/token",
      required = true,
      order = 2
  )
  @StringSchema
  String oAuthEndpoint();

  /**
   * Specifies which HTTP method will be used to perform the call: POST, GET.
   * @return the HTTP method name
   */
  @Property(
      title = "HTTP Method",
      description = "HTTP Method to be used in the request",
      required = true,
      order = 3
  )
  @StringSchema(
      allowedValues = {
          "POST",
          "GET"},
      defaultValue = "POST"
  )
  String httpMethod();

  /**
   * Variables to use within the auth request. Variables that are not intended to save secure values.
   * @return the list of plain variables
   */
  @Property(
      title = "Plain Authentication Variables",
      description = "Plain variables to use within the auth request definition",
      order = 4
  )
  @ArraySchema
  List<PlainVariables> plainVariables();

  /**
   * Variables to use within the auth request. These variables are meant to save secure values.
   * @return the list of secure variables
   */
  @Property(
      title = "Secure Authentication Variables",
      description = "Secret variables to use within the auth request definition",
      order = 5
  )
  @ArraySchema
  List<SecureVariables> secureVariables();

  /**
   * Template used to place the access token within the Authorization header.
   * @return a template or pattern
   */
  @Property(
      title = "Header Authorization Template",
      description = "Template to plug authorization into. eg: Bearer ${LW_ACCESS_TOKEN}",
      required = true,
      order = 6
  )
  @StringSchema
  String headerAuthorizationTemplate();

  /**
   * Location of the access token within the json response of the oAuth call.
   * @return a json path
   */
  @Property(
      title = "Access token path",
      description = "The path to the access token within the response. This property also accepts JsonPath expressions e.g. objects, objects[*] or $.objects[*]. ",
      required = true,
      order = 7
  )
  @StringSchema
  String accessTokenPath();

  /**
   * It specifies where the oAuth key-value pair values will be placed in the oAuth request
   * @return the location in the oAuth request, either in the request params, header, body
   */
  @Property(
      title = "OAuth Values Location",
      description = "Specify if oAuth key-value pair should be sent in request params, headers, request body as json or as url-encoded",
      required = true,
      order = 8
  )
  @StringSchema(
      allowedValues = {"REQUEST PARAM", "HEADER", "BODY JSON", "URL ENCODED"},
      defaultValue = "REQUEST PARAM"
  )
  String oAuthValuesLocation();


}
