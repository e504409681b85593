/*
 * Declares the connector's configuration as annotated interfaces from which its schema is built.
 * The order values 1 to 7 set the order of the sections, and server and authentication are the
 * only sections marked required.
 */
package com.ixsadex.connector.plugins.ftp.config;

import com.ixsadex.connector.plugins.ftp.config.auth.AuthenticationMethods;
import com.ixsadex.connector.plugins.ftp.config.connection.ConnectionProperties;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;

import java.util.List;

@RootSchema(title = "FTP Pro",
    description = "A connector that fetches content from a FTP/FTPS/SFTP server",
    category = "File System")
public interface FtpConfig extends ConnectorConfig<FtpConfig.Properties> {

  /**
   * Overridden only to attach the Property annotation that marks the properties block as required.
   */
  @Override
  @Property(title = "FTP properties", required = true)
  Properties properties();

  /**
   * Adds the connector's own sections to the shared plugin settings and the maximum item limit
   * inherited from the platform interfaces.
   */
  interface Properties extends ConnectorPluginProperties, MaximumItemLimitConfig {

    @Property(
        title = "Server Properties ",
        description = "Settings to connect to the server",
        order = 1,
        required = true
    )
    ServerProperties server();

    /**
     * Not required, so the section can be absent for FTP and FTPS setups.
     */
    @Property(
        title = "SFTP Properties",
        description = "SFTP-specific settings (only applicable when protocol is SFTP)",
        order = 2
    )
    SftpProperties sftp();

    @Property(
        title = "Authentication Methods",
        description = "Authentication method used to connect to the server. If none authentication method is selected, the connector will attempt anonymous login for FTP/FTPS connections",
        order = 3,
        required = true
    )
    AuthenticationMethods authentication();

    @Property(
        title = "Paths",
        description = "List of directory or file paths to retrieve.\nIf empty, the crawl will start from the root directory (/).",
        order = 4
    )
    @ArraySchema
    List<String> paths();

    @Property(
        title = "Limit Documents Properties",
        order = 5,
        description = "Documents filtering options"
    )
    LimitDocumentsConfig limitDocument();

    @Property(
        title = "Connection Properties",
        description = "Connection options",
        order = 6
    )
    ConnectionProperties connection();

    /**
     * Carries the advanced hint; its values are bounded in RetryProperties to 0 to 36 retries and
     * a maximum delay of 1 to 300 seconds.
     */
    @Property(
        title = "Retry Properties",
        description = "Configure the retry behavior for failed requests.",
        hints = "advanced",
        order = 7
    )
    RetryProperties retryProperties();
  }

}
