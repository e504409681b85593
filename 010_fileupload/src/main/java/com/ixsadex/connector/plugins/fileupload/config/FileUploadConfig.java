/*
 * Declares the connector's configuration schema as annotated interfaces. The plugin properties are
 * required and name the blob file and its media type. The core fetch settings are overridden with
 * hidden hints, defaults and numeric ranges. Code reads the values back through these accessor
 * methods, as the config wrapper does for the file ID and media type.
 */
package com.ixsadex.connector.plugins.fileupload.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.CoreConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

@RootSchema(
  title = "File Upload Pro",
  description = "A connector that can crawl a single file that has been uploaded through Fusion's Blob Store.",
  category = "Repository")
public interface FileUploadConfig extends ConnectorConfig<FileUploadConfig.Properties> {

  /**
   * Narrows the inherited properties accessor to this connector's Properties type, and marks it
   * required in the schema.
   */
  @Override
  @Property(title = "File Upload Connector properties", required = true)
  Properties properties();

  /**
   * Returns CorePropertiesOverride, so the fetch settings declared below replace the inherited
   * ones in the schema.
   */
  @Override
  @Property
  CorePropertiesOverride coreProperties();

  interface Properties extends ConnectorPluginProperties {

  /**
   * minLength 1 rejects an empty ID. The downloader treats any slash in the ID as a separator and
   * keeps only the last segment as the local file name, so a/b/report.pdf becomes report.pdf.
   */
  @Property(
      title = "File ID",
      description = "The File ID of the blob record that stores this file.",
      required = true,
      order = 1
    )
    @StringSchema(minLength = 1)
    String fileId();

  /**
   * Required but defaulted: when no value is given the default fills the field. The value is
   * passed unchanged as the content type of the emitted document.
   */
  @Property(
      title = "File Media Type",
      description = "The Media type (aka, MIME type or Content-Type) to associate this file with. Useful during file parsing. " +
              "Default is application/octet-stream. Update this value with the correct media type of the file in the BlobStore .e.g if file is a json, " +
              "the media type is application/json.",
      required = true,
      order = 2
  )
  @StringSchema(defaultValue = "application/octet-stream")
  String mediaType();
  }

    interface CorePropertiesOverride extends CoreConfig {

        @Override
        @Property(
                title = "Fetch Settings",
                description = "Settings for content processing and parsing behavior."
        )
        FetchSystemSettingsOverride fetchSettings();

        /**
         * Redeclares the inherited fetch settings so that each one can carry a hidden hint, its
         * own default and a numeric range.
         */
        interface FetchSystemSettingsOverride extends FetchSystemSettings {

            @Property(title = "Fetch Threads",
              hints = "hidden",
              description = "Maximum number of fetch threads; defaults to 5. " +
              "This setting controls the number of threads that call the Connectors fetch method. " +
              "Higher values can, but not always, help with overall fetch performance.")
            @NumberSchema(defaultValue = 5, minimum = 1, maximum = 500)
            int numFetchThreads();

            @Property(title = "Index Subscription Threads",
              hints = "hidden",
              description = "Maximum number of indexing threads; defaults to 4. " +
              "This setting controls the number of threads in the indexing service used for processing content documents emitted by this datasource. " +
              "Higher values can sometimes help with overall fetch performance.")
            @NumberSchema(defaultValue = 4, minimum = 1, maximum = 10)
            int indexingThreads();

            /**
             * The default of 0 is allowed by the minimum of 0, and the range tops out at 500, the
             * same as the fetch thread count.
             */
            @Property(title = "Number of plugin instances for distributed fetching",
              hints = "hidden",
              description = "Maximum number of plugin instances for distributed fetching. " +
              "Only specified number of plugin instances will do fetching. This is useful for distributing load between different instances.")
            @NumberSchema(defaultValue = 0, minimum = 0, maximum = 500)
            int pluginInstances();

            /**
             * Measured in milliseconds, unlike the two inactivity timeouts below, which are in
             * seconds; the default of 300000 ms is five minutes.
             */
            @Property(title = "Fetch response scheduled timeout(ms)",
              hints = "hidden",
              description = "The maximum amount of time for a response to be scheduled. " +
              "The task will be canceled if this setting is exceeded.")
            @NumberSchema(minimum = 1000, maximum = 500000, defaultValue = 300000)
            long fetchResponseScheduledTimeout();

            /**
             * In seconds: the default of 86400 is one day and the maximum of 691200 is eight days.
             */
            @Property(title = "Indexing inactivity timeout(seconds)",
              hints = "hidden",
              description = "The maximum amount of time to wait for indexing results (in seconds). " +
              "If exceeded, the job will fail with an indexing inactivity timeout.")
            @NumberSchema(minimum = 60, maximum = 691200, defaultValue = 86400)
            long indexingInactivityTimeout();

            /**
             * The default of 600 seconds is ten minutes, with the same range of 60 to 691200
             * seconds as the indexing timeout.
             */
            @Property(title = "Plugin inactivity timeout(seconds)",
              hints = "hidden",
              description = "The maximum amount of time to wait for plugin activity (in seconds). " +
              "If exceeded, the job will fail with a plugin inactivity timeout.")
            @NumberSchema(minimum = 60, maximum = 691200, defaultValue = 600)
            long pluginInactivityTimeout();

            @Property(title = "Index metadata",
              hints = "hidden",
              description = "When enabled the metadata of skipped items will be indexed to the content collection.")
            @BooleanSchema(defaultValue = false)
            boolean indexMetadata();

            @Property(title = "Index content fields",
              hints = "hidden",
              description = "When enabled, content fields will be indexed to the crawl-db collection.")
            @BooleanSchema(defaultValue = false)
            boolean indexContentFields();
        }
    }
}
