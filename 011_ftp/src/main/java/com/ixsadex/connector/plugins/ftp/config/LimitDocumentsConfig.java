/*
 * Collects the document filters for a crawl: directory and failed-document indexing, depth,
 * extension, regex and size limits. It extends the platform checker property interfaces and
 * overrides their extension and regex accessors only to attach schema defaults and bounds; each
 * numeric limit uses 0 to mean no limit, and a regex cache size is kept hidden.
 */
package com.ixsadex.connector.plugins.ftp.config;

import com.ixsadex.fusion.connector.checker.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

/**
 * Extending these four interfaces makes an instance satisfy each of the regex, extension, size and
 * depth checker property types.
 */
public interface LimitDocumentsConfig extends RegexConfig.Properties,
    ExtensionConfig.Properties,
    SizeLimitConfig.Properties,
    DepthLimitConfig.Properties {

  @Property(
      title = "Index Directories",
      description = "When true, directories (folders) are indexed as documents with its metadata.",
      order = 1
  )
  @BooleanSchema(defaultValue = false)
  Boolean includeDirectories();

  @Property(
      title = "Index Failed Documents",
      description = "When true, failed documents are indexed as documents with its metadata, without content",
      order = 2
  )
  @BooleanSchema(defaultValue = false)
  Boolean addFailedDocs();

  /**
   * minimum 0 rules out negatives, so the default 0 is the only no-limit value; with 2, folders
   * deeper than level 2 are not fetched.
   */
  @Property(
      title = "Maximum Level Depth",
      description = "Specifies the maximum number of levels in a folder to descend for documents. " +
          "When set to a positive value, folders whose level depth exceeds this limit will not be fetched. " +
          "The default (0) means 'no limit', all folder levels will be traversed.",
      order = 3
  )
  @NumberSchema(defaultValue = 0, minimum = 0)
  Integer maxDepth();

  /**
   * Defaults to an empty array, and minLength 1 rejects zero-length entries.
   */
  @Override
  @Property(
      title = "Included file extensions",
      description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.",
      order = 4
  )
  @ArraySchema(defaultValue = "[]")
  @StringSchema(minLength = 1)
  Set<String> includedFileExtensions();

  @Override
  @Property(
      title = "Excluded file extensions",
      description = "A set of all file extensions to be skipped from the fetch.",
      order = 5
  )
  @ArraySchema(defaultValue = "[]")
  @StringSchema(minLength = 1)
  Set<String> excludedFileExtensions();

  /**
   * Same empty default and entry rule as the extension sets.
   */
  @Override
  @Property(
      title = "Inclusive regexes",
      description = "Regular expressions for path patterns to include. This will limit this datasource to only paths that match the regular expression.",
      order = 6
  )
  @ArraySchema(defaultValue = "[]")
  @StringSchema(minLength = 1)
  Set<String> inclusiveRegexes();

  @Override
  @Property(
      title = "Exclusive regexes",
      description = "Regular expressions for path patterns to exclude. This will limit this datasource to only paths that do not match the regular expression.",
      order = 7
  )
  @ArraySchema(defaultValue = "[]")
  @StringSchema(minLength = 1)
  Set<String> exclusiveRegexes();

  /**
   * Stored as an Integer, so the largest possible limit is about 2 GB; 1048576 caps content
   * downloads at 1 MiB.
   */
  @Property(
      title = "Maximum File Size",
      description = "Specifies the maximum file size for content download (bytes). " +
          "When set to a positive value, files exceeding this limit will be indexed with metadata only, " +
          "with exclusion reason in '_lw_contents_excluded_s'. " +
          "The default (0) means 'no maximum size' - all file contents will be downloaded.",
      order = 8
  )
  @NumberSchema(defaultValue = 0, minimum = 0)
  Integer maxSizeBytes();

  /**
   * Can be combined with maxSizeBytes: 100 here and 1048576 there download content only for files
   * of roughly 100 bytes to 1 MiB.
   */
  @Property(
      title = "Minimum File Size",
      description = "Specifies the minimum file size for content download (bytes). " +
          "When set to a positive value, files below this limit will be indexed with metadata only, " +
          "with exclusion reason in '_lw_contents_excluded_s'. " +
          "The default (0) means 'no minimum size' - all file contents will be downloaded.",
      order = 9
  )
  @NumberSchema(defaultValue = 0, minimum = 0)
  Integer minSizeBytes();

  /**
   * Hidden through its hint and ordered last at 100; its schema default is 10000 with no bounds.
   */
  @Property(
      hints = "hidden",
      order = 100
  )
  @NumberSchema(defaultValue = 10000)
  Integer regexCacheSize();

}
