/*
 * Declares the settings for requesting an access token: a required request URL and two parameter
 * lists that differ by element type, one for plain values and one for secret values.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequestParam;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequestSecretParam;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface AccessTokenConfig extends Model {
  @SchemaAnnotations.Property(order=1, required=true, title = "Access Token Request URL", description = "")
  public String requestUrl();

  @SchemaAnnotations.Property(order=2, title = "Parameters", description = "Access Token request parameters")
  public List<AccessTokenRequestParam> params();

  /**
   * Its description matches the one for params, but the element type AccessTokenRequestSecretParam
   * keeps these values apart from the plain list above.
   */
  @SchemaAnnotations.Property(order=3, title = "Secret Parameters", description = "Access Token request parameters")
  public List<AccessTokenRequestSecretParam> secretParams();
}
