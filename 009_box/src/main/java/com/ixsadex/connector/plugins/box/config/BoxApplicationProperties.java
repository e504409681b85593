/*
 * Declares what to crawl in a Box account and how to filter it, as schema-annotated accessors that
 * the framework turns into a form. The order values set the display sequence, one to seven.
 * Extending the regex and extension checker property interfaces lets an instance be passed
 * wherever those interfaces are expected.
 */
package com.ixsadex.connector.plugins.box.config;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.Set;

public interface BoxApplicationProperties extends RegexConfig.Properties, ExtensionConfig.Properties {

  /**
   * Each folder ID must be a non-empty string. Unlike the filter sets below, this one has no
   * default.
   */
  @SchemaAnnotations.Property(
          title = "Box Items",
          description = "The IDs of the folders to crawl. For example if the URL to your folder is https://app.box.com/folder/12345, then enter 12345. To crawl the entire Box account, leave this property empty.",
          order = 1)
  @SchemaAnnotations.StringSchema(minLength = 1)
  Set<String> boxItems();

  /**
   * Defaults to an empty set, and every entry must be non-empty. The description says that once
   * any extension is given, files not matching it are skipped.
   */
  @SchemaAnnotations.Property(
          title = "Included file extensions",
          description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.",
          order = 2)
  @SchemaAnnotations.ArraySchema(defaultValue = "[]")
  @SchemaAnnotations.StringSchema(minLength = 1)
  Set<String> includedFileExtensions();

  /**
   * Defaults to an empty set of non-empty extensions.
   */
  @SchemaAnnotations.Property(
          title = "Excluded file extensions",
          description = "A set of all file extensions to be skipped from the fetch.",
          order = 3)
  @SchemaAnnotations.ArraySchema(defaultValue = "[]")
  @SchemaAnnotations.StringSchema(minLength = 1)
  Set<String> excludedFileExtensions();

  /**
   * Patterns are matched against item URIs. The default is an empty set, and each entry needs at
   * least one character.
   */
  @SchemaAnnotations.Property(
          title = "Inclusive regexes",
          description = "Regular expressions for URI patterns to include. This will limit this datasource to only URIs "
                  + "that match the regular expression.",
          order = 4)
  @SchemaAnnotations.ArraySchema(defaultValue = "[]")
  @SchemaAnnotations.StringSchema(minLength = 1)
  Set<String> inclusiveRegexes();

  /**
   * Uses the same element rules as the inclusive set: a default of empty and no blank entries.
   */
  @SchemaAnnotations.Property(
          title = "Exclusive regexes",
          description = "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs "
                  + "that do not match the regular expression.",
          order = 5)
  @SchemaAnnotations.ArraySchema(defaultValue = "[]")
  @SchemaAnnotations.StringSchema(minLength = 1)
  Set<String> exclusiveRegexes();

  /**
   * Off by default, so folders produce no documents unless this is switched on.
   */
  @SchemaAnnotations.Property(
          title = "Index Folder Metadata",
          description = "Enable indexing of folder metadata. Each folder will be represented by a document in the collection.",
          order = 6)
  @SchemaAnnotations.BooleanSchema(defaultValue = false)
  Boolean indexFolderMetadata();

  /**
   * Hidden from the form and marked deprecated, but still declared with a default of 10,000.
   */
  @SchemaAnnotations.Property(order = 7, hints = "hidden")
  @SchemaAnnotations.NumberSchema(defaultValue = 10_000)
  @Deprecated
  Integer regexCacheSize();
}
