/*
 * Groups the three authentication options, basic, OAuth and custom, as sections of which none is
 * marked required; the custom section also carries the hidden hint.
 */
package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RestAuthenticationConfig extends Model {

  @Property(
      title = "Basic Auth",
      description = "Basic Authentication Properties",
      order = 1
  )
  RestBasicAuthProperties basicAuth();

  @Property(
      title = "OAuth",
      description = "OAuth Authentication Properties",
      order = 2
  )
  OAuthProperties oAuth();


  @Property(
      title = "Custom Auth",
      description = "Custom Auth Properties",
      order = 1,
      hints = "hidden"
  )
  CustomAuthProperties customAuth();


}
