/*
 * Mixin model with one regexCacheSize setting, defaulting to 10000, that the extension and regex
 * Properties interfaces both inherit.
 */
package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface RegexCacheConfig extends Model {

    @SchemaAnnotations.Property(title = "Regex Cache Size", description = "The number of regex matches to cache when evaluating regular expressions. For example if you exclude files by filename, each filename's regex result will be cached so that if this same filename came up again, the regex matches would be remembered.")
    @SchemaAnnotations.NumberSchema(defaultValue = 10000)
    Integer regexCacheSize();

}
