package com.ixsadex.connector.components.httpclient.configurator;

/**
 * An interface for configuring configurable component. Accept instance of ConfiguratorContext as input parameter of
 * `configure` method.
 *
 * @param <T> class derived from ConfiguratorContext
 */
public interface Configurator<T extends ConfiguratorContext> {
  /**
   * Applies settings from the context; any failure surfaces as the checked ConfigurationException.
   */
  void configure(T context) throws ConfigurationException;
}
