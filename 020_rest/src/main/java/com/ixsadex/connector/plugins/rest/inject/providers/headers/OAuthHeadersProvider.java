/*
 * Adds an Authorization header carrying an OAuth access token from the value provider, placed into
 * a configured template. Requests aimed at the configured token endpoint get no headers, so
 * fetching the token does not itself trigger another token fetch.
 */
package com.ixsadex.connector.plugins.rest.inject.providers.headers;

import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.plugins.rest.config.auth.OAuthProperties;
import com.ixsadex.connector.plugins.rest.exception.RestAccessTokenException;
import com.ixsadex.connector.plugins.rest.inject.providers.OAuthValueProvider;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OAuthHeadersProvider implements AdditionalHeadersProvider {
  private static final String LW_ACCESS_TOKEN = "${LW_ACCESS_TOKEN}";

  private final OAuthValueProvider oAuthValueProvider;
  private final OAuthProperties oAuthProperties;

  public OAuthHeadersProvider(
      OAuthValueProvider oAuthValueProvider, OAuthProperties oAuthProperties) {
    this.oAuthValueProvider = oAuthValueProvider;
    this.oAuthProperties = oAuthProperties;
  }

  @Override
  public Map<String, Object> getHeaders(URI uri, RequestInfo requestInfo) {
    String configAuthUrl = oAuthProperties.oAuthServiceUrl() + oAuthProperties.oAuthEndpoint();

    // This is a plain string prefix match on the service URL joined directly to the endpoint, so
    // any URI whose text starts with it, including ones with extra path or query, counts as the
    // token request.
    if (uri.toString().startsWith(configAuthUrl)) {
      // escape recursive access token request processing
      return new HashMap<>();
    }

    String accessToken;
    try {
      accessToken = oAuthValueProvider.getAccessToken(oAuthProperties);
    } catch (Exception exception) {
      logger.error("Error fetching access token");
      // Any failure, checked or unchecked, is rethrown as the REST access-token exception with the
      // original as its cause.
      throw new RestAccessTokenException(exception, "Error fetching access token");
    }

    Map<String, Object> headers = new HashMap<>();
    headers.put(
        "Authorization",
        oAuthProperties.headerAuthorizationTemplate().replace(LW_ACCESS_TOKEN, accessToken));
    return headers;
  }
}
