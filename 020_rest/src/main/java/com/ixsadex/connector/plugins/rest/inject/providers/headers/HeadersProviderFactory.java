/*
 * Chooses the headers provider the injector supplies, based on the authentication configuration.
 * Basic auth is checked first, so it wins when both basic and OAuth settings exist. OAuth builds a
 * token-fetching chain on the injected non-retrying client. With neither setting, a provider
 * relying only on the interface's default methods is returned. Both authenticated providers are
 * wrapped in the host-keyed cache with a one-minute timeout.
 */
package com.ixsadex.connector.plugins.rest.inject.providers.headers;

import com.ixsadex.connector.components.httpclient.Client;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.plugins.rest.client.provider.ClientWrapper;
import com.ixsadex.connector.plugins.rest.config.auth.OAuthProperties;
import com.ixsadex.connector.plugins.rest.config.auth.RestBasicAuthProperties;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.AccessTokenParser;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.rest.inject.annotations.NoRetryClient;
import com.ixsadex.connector.plugins.rest.inject.providers.OAuthValueProvider;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.extern.slf4j.Slf4j;

/** Implements the provider for the `AdditionalHeadersProvider` bean. */
@Slf4j
public class HeadersProviderFactory implements Provider<AdditionalHeadersProvider> {

  private final AuthConfigWrapper authWrapper;
  /**
   * Qualified as the non-retrying client and used only to build the wrapper that requests OAuth
   * tokens.
   */
  private final Client client;
  private final AccessTokenParser accessTokenParser;

  @Inject
  public HeadersProviderFactory(
      AuthConfigWrapper authWrapper,
      @NoRetryClient Client client,
      AccessTokenParser accessTokenParser) {
    this.authWrapper = authWrapper;
    this.client = client;
    this.accessTokenParser = accessTokenParser;
  }

  @Override
  public AdditionalHeadersProvider get() {
    Optional<RestBasicAuthProperties> basicAuth = authWrapper.basicAuth();
    Optional<OAuthProperties> oAuthProperties = authWrapper.oAuthProperties();

    if (basicAuth.isPresent()) {
      var provider = new BasicAuthHeadersProvider(basicAuth.get());
      return new CachedHeadersProvider(provider, 60000);
    } else if (oAuthProperties.isPresent()) {
      // A new wrapper, value provider and cache are created on each call to get, so providers from
      // separate calls share no cached tokens or headers.
      var clientWrapper = new ClientWrapper(client, authWrapper);
      var oAuthValueProvider = new OAuthValueProvider(clientWrapper, accessTokenParser);
      var provider = new OAuthHeadersProvider(oAuthValueProvider, oAuthProperties.get());
      return new CachedHeadersProvider(provider, 60000);
    } else {
      return new AdditionalHeadersProvider() {};
    }
  }
}
