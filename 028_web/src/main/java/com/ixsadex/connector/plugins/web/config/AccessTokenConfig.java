/*
 * Schema for requesting an access token: a required request URL, then ordinary and secret
 * parameter lists, shown in that order.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequestParam;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequestSecretParam;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface AccessTokenConfig extends Model {
  /**
   * ACCESS_TOKEN_CONFIG matches the accessTokenConfig property name in CrawlAuthenticationConfig.
   * The f.-prefixed keys pair with the fields below, and the title constants feed their
   * annotations.
   */
  String ACCESS_TOKEN_CONFIG = "accessTokenConfig";
  String REQUEST_URL = "f.requestUrl";
  String REQUEST_URL_TITLE = "Access Token Request URL";
  String SECRET_PARAMS = "f.secretParams";
  String PARAMS = "f.params";
  String SECRET_PARAMS_TITLE = "Secret Parameters";
  String PARAMS_TITLE = "Parameters";

  /**
   * Only the URL is required; either parameter list may be absent.
   */
  @SchemaAnnotations.Property(title = REQUEST_URL_TITLE, description = "", order = 1, required = true)
  String requestUrl();

  @SchemaAnnotations.Property(title = PARAMS_TITLE, description = "Access Token request parameters", order = 2)
  List<AccessTokenRequestParam> params();

  @SchemaAnnotations.Property(title = SECRET_PARAMS_TITLE, description = "Access Token request parameters", order = 3)
  List<AccessTokenRequestSecretParam> secretParams();
}
