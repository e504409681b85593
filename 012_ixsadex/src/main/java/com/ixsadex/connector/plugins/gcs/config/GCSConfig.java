/*
 * Declares the connector's configuration schema through annotations. The root properties hold
 * required authentication settings, required application settings and a hidden storage host with a
 * default. Authentication has one required JSON key marked as encrypted. The application settings
 * declare nothing of their own and only combine the regex, extension and size-limit properties.
 */
package com.ixsadex.connector.plugins.gcs.config;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

/**
 * The root schema's title, description and category describe the connector, and its category is
 * "FileSystem".
 */
@SchemaAnnotations.RootSchema(
    title = "Google Cloud Storage",
    description = "Connector to index the objects of Google Cloud Storage buckets.",
    category = "FileSystem")
public interface GCSConfig extends ConnectorConfig<GCSConfig.Properties> {

  @Override
  @SchemaAnnotations.Property(title = "GCS properties", required = true)
  Properties properties();

  interface Properties extends ConnectorPluginProperties {

    /**
     * The order values set the schema's sequence: authentication first, application settings
     * second, host third.
     */
    @SchemaAnnotations.Property(title = "Authentication settings", required = true, order = 1)
    AuthenticationProperties authenticationProperties();

    /**
     * The regex, extension and size rules each object is checked against.
     */
    @SchemaAnnotations.Property(title = "Application settings", required = true, order = 2)
    ApplicationProperties applicationProperties();

    /**
     * The JSON API's address; the default is the client library's own.
     */
    @SchemaAnnotations.Property(title = "Storage host", order = 3, hints = {"hidden"})
    @SchemaAnnotations.StringSchema(defaultValue = "https://storage.googleapis.com/")
    String host();
  }

  interface AuthenticationProperties extends Model {

    /**
     * Required, and marked encrypted in the schema because it is the service account's key.
     */
    @SchemaAnnotations.Property(title = "JSON key",
        description = "The service account's JSON key file, as text.", required = true)
    @SchemaAnnotations.StringSchema(encrypted = true)
    String jsonKey();
  }

  /**
   * Empty body: every property comes from the three checker interfaces it extends.
   */
  interface ApplicationProperties extends RegexConfig.Properties, ExtensionConfig.Properties,
      SizeLimitConfig.Properties {
  }
}
