/*
 * A client builder that collects configurator steps tied to one ConfiguratorContext type C and
 * produces a T, where build() can fail with ConfigurationException.
 */
package com.ixsadex.connector.components.httpclient;

import com.ixsadex.connector.components.httpclient.configurator.ConfigurationException;
import com.ixsadex.connector.components.httpclient.configurator.ConfiguratorContext;

public interface HttpClientConfigurator<T, C extends ConfiguratorContext> {
  T build() throws ConfigurationException;
  /**
   * Uses the fully qualified name because the configurator package's Configurator differs from the
   * same-named interface in this package.
   */
  HttpClientConfigurator<T, C>registerConfigurator(final com.ixsadex.connector.components.httpclient.configurator.Configurator<C> configurator);
}
