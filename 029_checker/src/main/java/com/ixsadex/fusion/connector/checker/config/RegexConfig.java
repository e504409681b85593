/*
 * Schema-annotated configuration model for URI filtering by regular expression. Its Properties
 * object holds inclusive and exclusive pattern sets and inherits regexCacheSize through
 * RegexCacheConfig.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.Set;

public interface RegexConfig extends Model {

    @SchemaAnnotations.Property
    Properties regexConfig();

    @SchemaAnnotations.ObjectSchema(title = "Regular expression rules")
    public interface Properties extends RegexCacheConfig, Model {

        /**
         * Defaults to an empty set, and each pattern must be at least one character long.
         */
        @SchemaAnnotations.Property(title = "Inclusive regexes", description = "Regular expressions for URI patterns to include. This will limit this datasource to only URIs that match the regular expression.")
        @SchemaAnnotations.ArraySchema(defaultValue = "[]")
        @SchemaAnnotations.StringSchema(minLength = 1)
        Set<String> inclusiveRegexes();

        /**
         * Shares the same defaults and minimum length as the inclusive set. Which set wins when a
         * URI matches both is decided by code outside this interface.
         */
        @SchemaAnnotations.Property(title = "Exclusive regexes", description = "Regular expressions for URI patterns to exclude. This will limit this datasource to only URIs that do not match the regular expression.")
        @SchemaAnnotations.ArraySchema(defaultValue = "[]")
        @SchemaAnnotations.StringSchema(minLength = 1)
        Set<String> exclusiveRegexes();

    }
}
