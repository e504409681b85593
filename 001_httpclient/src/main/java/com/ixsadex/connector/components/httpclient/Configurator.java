/*
 * A fluent builder contract that produces a T from the property models in the config packages:
 * timeouts, redirects, cookie policy, basic, digest or NTLM credentials with or without an auth
 * scope, a proxy, request entity modes, JSON and logging features, and a connection manager. Every
 * with-method returns a Configurator<T>, so settings can be chained in one expression, with
 * build() closing the chain.
 */
package com.ixsadex.connector.components.httpclient;

import com.ixsadex.connector.components.httpclient.config.AuthScopeConfig;
import com.ixsadex.connector.components.httpclient.config.CookieConfig;
import com.ixsadex.connector.components.httpclient.config.ProxyConfig;
import com.ixsadex.connector.components.httpclient.config.RedirectConfig;
import com.ixsadex.connector.components.httpclient.config.TimeoutsConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.BasicAuthConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.DigestAuthConfig;
import com.ixsadex.connector.components.httpclient.config.authentication.NTLMConfig;

public interface Configurator<T> {

  /**
   * Yields the configured result; nothing in this contract says whether build() may be called more
   * than once.
   */
  T build();

  Configurator<T> with(final TimeoutsConfig.Properties timeouts);

  Configurator<T> with(final RedirectConfig.Properties redirects);

  Configurator<T> with(final CookieConfig.Properties cookies);

  Configurator<T> with(final BasicAuthConfig.Properties basicAuth);

  /**
   * Each two-argument form pairs credentials with an AuthScopeConfig.Properties naming the scheme,
   * host, port and realm they go with, while the one-argument form takes the credentials alone.
   */
  Configurator<T> with(final AuthScopeConfig.Properties authScope, final BasicAuthConfig.Properties basicAuth);

  Configurator<T> with(final DigestAuthConfig.Properties digestAuth);

  Configurator<T> with(final AuthScopeConfig.Properties authScope, final DigestAuthConfig.Properties digestAuth);

  Configurator<T> with(final NTLMConfig.Properties ntlm);

  Configurator<T> with(final AuthScopeConfig.Properties authScope, final NTLMConfig.Properties ntlm);

  Configurator<T> with(final ProxyConfig.Properties proxy);

  Configurator<T> withJacksonFeature();

  Configurator<T> withLoggingFeature(final String loggerName);

  /**
   * Buffered and chunked request entities are chosen by two separate calls rather than by one
   * argument.
   */
  Configurator<T> withBufferedRequestEntity();

  Configurator<T> withChunkedRequestEntity();

  /**
   * Takes the connection manager builder itself, of any product type, rather than an already built
   * manager.
   */
  Configurator<T> withConnManager(final ConnectionManagerBuilder<?> connManager);

}
