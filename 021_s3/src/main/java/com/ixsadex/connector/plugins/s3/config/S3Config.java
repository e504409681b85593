/*
 * Defines the connector's configuration schema. The root carries the parser id and a Properties
 * block, which adds the S3 application, authentication, optional proxy and deletion flag to the
 * settings inherited from the platform's limit, filter and request interfaces. Other classes read
 * it through properties(); for example, PaginationDelegate takes its page size and its deletion
 * flag from here.
 */
package com.ixsadex.connector.plugins.s3.config;

import com.ixsadex.connector.plugins.s3.config.documents.LimitDocumentsConfig;
import com.ixsadex.connector.plugins.s3.config.request.RequestConfig;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

@SchemaAnnotations.RootSchema(
        title = "S3 (v2)",
        description = "Connector to index content in AWS S3 buckets.",
        category = "FileSystem")
public interface S3Config extends ConnectorConfig<S3Config.Properties> {
    @Override
    @SchemaAnnotations.Property(title = "S3 properties", required = true)
    Properties properties();

    @SchemaAnnotations.Property(required = true)
    String parserId();

    interface Properties extends ConnectorPluginProperties, MaximumItemLimitConfig,
            SizeLimitConfig, RegexConfig, ExtensionConfig, RequestConfig, LimitDocumentsConfig {

        @SchemaAnnotations.Property(title = "S3 Application", required = true, order = 1)
        S3Application application();

        @SchemaAnnotations.Property(title = "S3 Authentication settings", required = true, order = 2)
        S3AuthenticationConfig authenticationConfig();

        /**
         * Optional; S3ConfigHelper.useProxy treats the proxy as in use only when endpoint,
         * username and password are all non-blank.
         */
        @SchemaAnnotations.Property(title = "S3 Proxy settings", required = false, order = 3)
        S3ProxyConfig proxyConfig();

        /**
         * Defaults to true in the schema; PaginationDelegate copies this value onto every File and
         * Folder it lists.
         */
        @SchemaAnnotations.Property(
                title = "Enable Stray Content Deletion",
                description = "When enabled, folders and files that are not found will be deleted.",
                order = 4)
        @SchemaAnnotations.BooleanSchema(defaultValue = true)
        Boolean enableStrayContentDeletion();
    }
}
