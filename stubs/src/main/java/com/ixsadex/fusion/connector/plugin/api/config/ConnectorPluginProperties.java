// Stand-in for the connector host's plugin API: marker of a plugin's own configuration properties.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

public interface ConnectorPluginProperties extends Model {
}
