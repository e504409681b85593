/*
 * Defines the connector's configuration schema: the root model has a required parser id and a
 * required properties object, and that object merges the shared security, item limit, name
 * pattern, size limit and retry settings with OneDrive's own credentials, user filter and endpoint
 * roots. DefaultOneDriveDelegate reads the tenant, client id, secret and Graph root from it when
 * it is built, and the access control fetcher checks its security flag on each fetch.
 */
package com.ixsadex.connector.plugins.onedrive.config;

import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.security.StaticSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

/**
 * OneDrive connector configuration.
 */
@RootSchema(
    title = "OneDrive (v2)",
    description = "Connector for OneDrive file systems",
    category = "File System"
)
public interface OneDriveConfig extends ConnectorConfig<OneDriveConfig.Properties> {

  /**
   * Overrides the inherited accessor so the schema marks the properties block as required and
   * gives it a title.
   */
  @Override
  @Property(title = "OneDrive properties", required = true)
  Properties properties();

  @Property(required = true)
  String parserId();

  /**
   * Extending these interfaces pulls each one's accessors into a single properties object;
   * NamePatternConfig, for instance, adds the namePatternConfig group.
   */
  interface Properties extends ConnectorPluginProperties, StaticSecurityConfig,
      MaximumItemLimitConfig, NamePatternConfig, SizeLimitConfig, RetryConfig {

    @Property(
        title = "Tenant identifier",
        description = "Allowed values are common, organizations, consumers or identifiers (i.e. 8eaef023-2b34-4da1-9baa-8bc8c9d6a490 or example.onmicrosoft.com)."
            + " For more details see: https://docs.microsoft.com/en-us/azure/active-directory/develop/active-directory-v2-protocols#endpoints",
        required = true
    )
    @StringSchema
    String tenantIdentifier();

    @Property(
        title = "Client Id",
        description = "Client Id",
        required = true
    )
    @StringSchema
    String clientId();

    /**
     * Marked encrypted in the schema; DefaultOneDriveDelegate passes it directly to the base Graph
     * delegate constructor along with the tenant and client id.
     */
    @Property(
        title = "Client Secret",
        description = "Client secret",
        required = true
    )
    @StringSchema(encrypted = true)
    String clientSecret();

    /**
     * Holds user principal names, not object ids; being a Set, a name listed twice counts once.
     */
    @Property(
        title = "User principal name(UPN) filter",
        description = "When this property is set, just the files and folders from the users listed here will be retrieved."
            + " This property accepts the user principal name(UPN) only.",
        hints = "advanced"
    )
    @ArraySchema
    Set<String> usersFilter();

    /**
     * Hidden from the form and given a default, so it only needs a value for a non-default token
     * endpoint.
     */
    @Property(
        title = "Login URL",
        description = "Base URL of the token endpoint; {tenant}/oauth2/v2.0/token is appended.",
        hints = "hidden"
    )
    @StringSchema(defaultValue = "https://login.microsoftonline.com")
    String loginUrl();

    /**
     * DefaultOneDriveDelegate passes this value to graphClient.setServiceRoot right after its
     * superclass is built.
     */
    @Property(
        title = "Graph service root",
        description = "Microsoft Graph service root; it must end with v1.0.",
        hints = "hidden"
    )
    @StringSchema(defaultValue = "https://graph.microsoft.com/v1.0")
    String graphServiceRoot();
  }
}
