// Stand-in for the connector host's plugin API: a pf4j plugin that describes a connector.
package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class ConnectorPluginModule extends Plugin {

  protected ConnectorPluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  public abstract ConnectorPlugin getConnectorPlugin();

  public static <C extends ConnectorConfig<?>> ConnectorPlugin.Builder builder(Class<C> configClass) {
    return ConnectorPlugin.builder(configClass);
  }
}
