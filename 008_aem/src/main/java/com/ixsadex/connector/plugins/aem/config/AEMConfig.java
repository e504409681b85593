/*
 * Declares the configuration schema for the AEM connector as annotated interface accessors. Each
 * annotation gives a setting's name, title, order, hints, default and limits. Properties combines
 * the plugin's base properties and graph security settings with nested groups for authentication,
 * request timeouts and retries. ConfigWrapper reads these accessors once, in its constructor, and
 * turns them into normalized fields. The crawler then works from ConfigWrapper rather than from
 * this interface.
 */
package com.ixsadex.connector.plugins.aem.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.security.GraphSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

@SchemaAnnotations.RootSchema(
    title = "AEM",
    description = "An Apache Sling based connector for AEM",
    category = "Repository")
public interface AEMConfig extends ConnectorConfig<AEMConfig.Properties> {

  /**
   * Narrows ConnectorConfig's generic properties accessor to the concrete Properties type, so
   * callers get typed settings without casting.
   */
  @Override
  @Property(title = "Properties", required = true)
  Properties properties();

  /**
   * security(), which ConfigWrapper reads for its trimming flag, is not declared here, so it comes
   * from one of the two parent interfaces.
   */
  interface Properties extends ConnectorPluginProperties, GraphSecurityConfig {
    @Property(
        name = "aemBaseUrl",
        title = "AEM URL",
        description = "Base URL to AEM, e.g. http://localhost:4502",
        required = true,
        order = 1)
    @StringSchema(minLength = 1, defaultValue = "http://localhost:4502")
    String aemBaseUrl();

    /**
     * ConfigWrapper uses this and the password below only when the login username in authConfig is
     * blank. The username and password are always taken from the same group.
     */
    @Property(
        name = "username",
        title = "AEM username (Deprecated)",
        description =
            "Username to use for authentication. The user should have sufficient permissions to read content paths and access Users/Group APIs in case Security Trimming is needed",
        order = 2)
    String username();

    @Property(
        name = "password",
        title = "AEM password (Deprecated)",
        description = "Password to use for authentication.",
        hints = "secret",
        order = 3)
    @StringSchema(encrypted = true)
    String password();

    /**
     * Holds both the login and the OAuth groups. ConfigWrapper reads both groups, so neither may
     * be absent.
     */
    @Property(
        name = "authConfig",
        title = "Authentication Settings",
        description = "Select only one option",
        required = true,
        order = 4)
    CrawlAuthenticationConfig authConfig();

    /**
     * ConfigWrapper unboxes this into a primitive boolean, so the value must be non-null when the
     * wrapper is built.
     */
    @Property(
        title = "Allow all HTTPS certificates",
        description = "If false, security checks will be performed on all SSL/TLS certificate signers and origins. This means self-signed certificates would not be supported.",
        order = 5)
    @BooleanSchema
    Boolean allowAllCertificates();

    /**
     * ConfigWrapper unboxes pageSize, nodeDepth and threadWait into ints, so each must resolve to
     * a value.
     */
    @Property(
        name = "pageSize",
        title = "Page Batch Size",
        description = "Number of documents to fetch per page request. A higher value can make crawling faster, but memory usage is also increased.",
        order = 6)
    @NumberSchema(defaultValue = 100)
    Integer pageSize();

    @Property(
        name = "nodeDepth",
        title = "Node Depth",
        description = "Number of levels you want the query to return",
        order = 7)
    @NumberSchema(defaultValue = 10)
    Integer nodeDepth();

    @Property(
        name = "indexChildPathData",
        title = "Index metadata by child path",
        description = "The metadata associated with subdirectories of the item's path will be indexed.",
        order = 8)
    @BooleanSchema
    Boolean indexChildPathData();

    @Property(
        name = "threadWait",
        title = "Thread wait (ms)",
        description = "Time to wait, in milliseconds, between each page request",
        order = 9)
    @NumberSchema(defaultValue = 1000)
    Integer threadWait();

    @Property(
        name = "incremental",
        title = "Incremental crawl",
        description = "Incremental crawl doesn't support removal of content",
        hints = {"hidden"},
        order = 10)
    @BooleanSchema
    Boolean incremental();

    /**
     * ConfigWrapper strips one trailing slash from each entry. "/content/" becomes "/content", and
     * the default "/" becomes an empty string.
     */
    @Property(
        name = "paths",
        title = "Paths to search",
        description = "AEM paths that will be searched across for content.",
        order = 11)
    @ArraySchema(defaultValue = "[\"/\"]", minItems = 1)
    List<String> paths();

    /**
     * Each entry has one trailing slash removed, is compiled, and must match a whole path. An
     * entry that fails to compile stops ConfigWrapper's construction with an
     * IllegalArgumentException.
     */
    @Property(
        name = "excludePathRegexes",
        title = "Paths excluded",
        description = "Java regular expressions for paths that should not be fetched",
        order = 12)
    @ArraySchema
    List<String> excludePathRegexes();

    @Property(
        name = "aemTypes",
        title = "AEM types",
        description =
            "AEM document type (jcr:primaryType) to include in the index. e.g. cq:Page, dam:Asset",
        order = 13)
    @ArraySchema(defaultValue = "[\"cq:Page\"]", minItems = 1)
    List<String> aemTypes();

    /**
     * Entries are matched as link suffixes by ConfigWrapper.isDownloadable. A link that ends in
     * one of them counts as downloadable even when it ends in "/jcr:content".
     */
    @Property(
        name = "attachmentTypes",
        title = "Attachment types",
        description =
            "Attachment extensions to index. By default all attachments are indexed.",
        order = 14)
    @ArraySchema
    List<String> attachmentTypes();

    @Property(
        name = "contentIncludePatterns",
        title = "Content properties include patterns",
        description = "List of patterns of content properties that should be included in indexed documents.",
        hints = {"hidden"},
        order = 15)
    @ArraySchema
    List<String> contentIncludePatterns();

    @Property(
        name = "contentExcludePatterns",
        title = "Content properties exclude patterns",
        description = "List of patterns of content properties that should be excluded from indexed documents.",
        hints = {"hidden"},
        order = 16)
    @ArraySchema
    List<String> contentExcludePatterns();

    /**
     * The default is 4 * 1024 * 1024 = 4194304 bytes, computed in long range after widening from
     * the int expression.
     */
    @Property(
        name = "maxSizeBytes",
        title = "Max file size (bytes)",
        description =
            "Maximum size, in bytes, of a document to fetch. If content is larger it will be trimmed to 'maxSizeBytes' size.",
        hints = {"advanced"},
        order = 18)
    @NumberSchema(defaultValue = 4 * 1024 * 1024)
    Long maxSizeBytes();

    /**
     * ConfigWrapper copies the three timeouts from this group unchanged, as boxed Integers.
     */
    @Property(title = "Request Options", order = 20, hints = "advanced")
    RequestConfig.Properties requestProperties();

    /**
     * ConfigWrapper unboxes both retry values from this group into ints.
     */
    @Property(title = "Retry Options", order = 21, hints = "advanced")
    RetryConfig.Properties retryProperties();

  }
}
