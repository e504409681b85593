/*
 * Groups the OAuth credentials a crawl may use. ConfigWrapper copies each value unchanged into its
 * own field, whether or not login credentials are also set.
 */
package com.ixsadex.connector.plugins.aem.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface AEMOauthConfig extends Model {

  @Property(title = "Access Token", description = "Access Token", hints = "secret", order = 1)
  @StringSchema()
  String accessToken();

  @Property(title = "Refresh Token", description = "Refresh Token will be used to refresh Access Token", hints = "secret", order = 2)
  @StringSchema()
  String oAuthRefreshToken();

  /**
   * By the description, this token is the fallback for getting a new access token when no refresh
   * token is set.
   */
  @Property(title = "JWT Token", description = "JWT Token will be used to request new Access Token if Refresh Token is not set", hints = "secret", order = 3)
  @StringSchema()
  String jwtToken();

  @Property(title = "Client Id", description = "Client Id", order = 4)
  @StringSchema()
  String clientId();

  @Property(title = "Client Secret", description = "Client Secret", hints = "secret", order = 5)
  @StringSchema()
  String clientSecret();

  @Property(title = "Redirect Uri", description = "Redirect Uri", order = 6)
  @StringSchema()
  String redirectUri();
}
