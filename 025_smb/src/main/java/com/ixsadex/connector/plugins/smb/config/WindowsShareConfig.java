/*
 * Root schema of the Windows Share connector. Properties extends each section interface and
 * redeclares its accessors so it can attach its own title, order, required flag and hints. The
 * result is one form: authentication, server, connection, security trimming and document limits,
 * in that order.
 */
package com.ixsadex.connector.plugins.smb.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.security.StaticSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;

@RootSchema(title = "Windows Share (v2)", description = "Connector for Windows (SMB) shares", category = "File System")
public interface WindowsShareConfig extends ConnectorConfig<WindowsShareConfig.Properties> {
    @Property(title = "Windows Share properties", required = true)
    @Override
    Properties properties();

    interface Properties extends AuthenticationConfig, ServerConfig, ConnectionConfig, StaticSecurityConfig, ConnectorPluginProperties {

        @Property(title = "Authentication Properties", order = 1, required = true)
        @Override
        AuthenticationConfig.Properties authentication();

        @Property(title = "Server Properties", order = 2, required = true)
        @Override
        ServerConfig.Properties server();

        /**
         * Marked advanced and not required, so the connection defaults apply when it is left out.
         */
        @Property(title = "Connection Properties", order = 3, hints = "advanced")
        @Override
        ConnectionConfig.Properties connection();

        @Property(title = "Security Trimming Properties", order = 4, required = true)
        StaticSecurityConfig.Properties security();

        /**
         * The only section not inherited from a parent interface. It is optional, and the form
         * shows it as advanced.
         */
        @Property(title = "Limit documents Properties", description = "Documents filtering options", hints = "advanced", order = 5)
        LimitDocumentsConfig limitDocument();
    }
}
