package com.ixsadex.connector.components.httpclient.configurator;

/**
 * Interface for an object which holds all settings required by configurator/s.
 * E.g. used to share components between different configurators.
 */
public interface ConfiguratorContext {
}
