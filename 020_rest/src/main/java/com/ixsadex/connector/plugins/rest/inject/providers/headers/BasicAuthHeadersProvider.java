/*
 * Builds a fixed HTTP Basic Authorization header from the configured user and password, returning
 * the same single-entry map for every URI and request while leaving response handling to the
 * interface's defaults.
 */
package com.ixsadex.connector.plugins.rest.inject.providers.headers;

import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.plugins.rest.config.auth.RestBasicAuthProperties;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

/** Provides HTTP basic auth headers required to authenticate against the REST web service. */
public class BasicAuthHeadersProvider implements AdditionalHeadersProvider {

  private final RestBasicAuthProperties basicAuthProperties;

  public BasicAuthHeadersProvider(RestBasicAuthProperties basicAuthProperties) {
    this.basicAuthProperties = basicAuthProperties;
  }

  @Override
  public Map<String, Object> getHeaders(URI uri, RequestInfo requestInfo) {
    // Joins user and password with a colon and Base64-encodes the UTF-8 bytes, so user "a" with
    // password "b" becomes "YTpi".
    var credentials = Base64.getEncoder().encodeToString(String.format("%s:%s", basicAuthProperties.user(), basicAuthProperties.password()).getBytes(StandardCharsets.UTF_8));
    return Collections.singletonMap("Authorization", String.format("Basic %s", credentials));
  }
}
