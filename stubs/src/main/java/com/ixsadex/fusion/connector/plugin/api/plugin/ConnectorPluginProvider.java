// Stand-in for the connector host's plugin API: the entry point a plugin gives the host.
package com.ixsadex.fusion.connector.plugin.api.plugin;

public interface ConnectorPluginProvider {

  ConnectorPlugin get();
}
