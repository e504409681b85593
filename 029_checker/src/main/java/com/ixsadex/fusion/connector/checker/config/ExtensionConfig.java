/*
 * Schema-annotated configuration model for filtering by file extension. The outer model exposes a
 * Properties object that holds included and excluded extension sets. Properties also inherits the
 * regex cache size setting from RegexCacheConfig.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.Set;

public interface ExtensionConfig extends Model {

    @SchemaAnnotations.Property
    Properties extensionConfig();

    @SchemaAnnotations.ObjectSchema(title = "File Extension rules")
    public interface Properties extends Model, RegexCacheConfig {

        /**
         * Both extension sets default to an empty array, and the minLength of 1 makes the schema
         * reject empty-string entries.
         */
        @SchemaAnnotations.Property(title = "Included file extensions", description = "Set of file extensions to be fetched. If specified, all non-matching files will be skipped.")
        @SchemaAnnotations.ArraySchema(defaultValue = "[]")
        @SchemaAnnotations.StringSchema(minLength = 1)
        Set<String> includedFileExtensions();

        @SchemaAnnotations.Property(title = "Excluded file extensions", description = "A set of all file extensions to be skipped from the fetch.")
        @SchemaAnnotations.ArraySchema(defaultValue = "[]")
        @SchemaAnnotations.StringSchema(minLength = 1)
        Set<String> excludedFileExtensions();
    }
}
