package com.ixsadex.connector.plugins.localfs.fs.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

import java.util.List;

/**
 * The properties every file system crawl reads: where to start, and what to emit.
 */
public interface FSProperties extends ConnectorPluginProperties {

  @Property(
      title = "Initial file paths",
      description = "The files and folders the crawl starts from.",
      required = true,
      order = 1
  )
  @ArraySchema(minItems = 1)
  List<String> initialFilePaths();

  /**
   * The file's metadata (lastModified among it) is what change detection compares on the next crawl.
   */
  @Property(
      title = "Add file metadata",
      description = "When true, the file system metadata (path, name, size, last modified) is added to each item.",
      order = 2
  )
  @BooleanSchema(defaultValue = true)
  boolean addFileMetadata();

  @Property(
      title = "Include directories",
      description = "When true, directories are indexed as documents; otherwise they are skipped, and their children are still crawled.",
      order = 3
  )
  @BooleanSchema(defaultValue = false)
  boolean includeDirectories();
}
