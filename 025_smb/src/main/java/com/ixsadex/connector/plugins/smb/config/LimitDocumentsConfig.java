/*
 * Declares the document-filtering options: extension and path-regex include and exclude sets, size
 * bounds, and folder-metadata indexing. It extends the framework's regex, extension and size-limit
 * checker property interfaces, so the framework's checkers can be given this one configuration
 * object. Each set defaults to empty, and each entry must be at least one character long.
 */
package com.ixsadex.connector.plugins.smb.config;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

public interface LimitDocumentsConfig
    extends RegexConfig.Properties, ExtensionConfig.Properties, SizeLimitConfig.Properties {

    /**
     * A non-empty include set skips every file whose extension is not in it.
     */
    @Property(title = "Included file extensions", description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.", order = 1)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> includedFileExtensions();

    @Property(title = "Excluded file extensions", description = "A set of all file extensions to be skipped from the fetch.", order = 2)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> excludedFileExtensions();

    /**
     * Regexes are matched against entry paths. The include set narrows the source to matching
     * paths, and the exclude set removes matching paths.
     */
    @Property(title = "Inclusive regexes", description = "Regular expressions for path patterns to include. This will limit this datasource to only paths that match the regular expression.", order = 3)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> inclusiveRegexes();

    @Property(title = "Exclusive regexes", description = "Regular expressions for path patterns to exclude. This will limit this datasource to only paths that do not match the regular expression.", order = 4)
    @ArraySchema(defaultValue = "[]")
    @StringSchema(minLength = 1)
    Set<String> exclusiveRegexes();

    /**
     * Schema default is -1, while the minimum below defaults to 1.
     */
    @Property(title = "Maximum File Size", description = "Used for excluding files size larger than the configured value.", order = 5)
    @NumberSchema(defaultValue = -1)
    Integer maxSizeBytes();

    @Property(title = "Minimum File Size", description = "Used for excluding files size smaller than the configured value.", order = 6)
    @NumberSchema(defaultValue = 1)
    Integer minSizeBytes();

    /**
     * Hidden and deprecated. It shares order 7 with indexFolderMetadata.
     */
    @Property(hints = "hidden", order = 7)
    @NumberSchema(defaultValue = 10000)
    @Deprecated
    Integer regexCacheSize();

    /**
     * Folder metadata is not indexed unless this is turned on.
     */
    @Property(title = "Index Folder Metadata", description = "Enable indexing of folder metadata.", order = 7)
    @BooleanSchema(defaultValue = false)
    Boolean indexFolderMetadata();
}
