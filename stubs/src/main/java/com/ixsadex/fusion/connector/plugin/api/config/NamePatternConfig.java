// Stand-in for the connector host's plugin API: the file name pattern mixin.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import java.util.Set;

public interface NamePatternConfig extends Model {

  Properties namePatternConfig();

  interface Properties extends Model {

    @ArraySchema(defaultValue = "[]")
    Set<String> includedFileExtensions();

    @ArraySchema(defaultValue = "[]")
    Set<String> excludedFileExtensions();

    @ArraySchema(defaultValue = "[]")
    Set<String> inclusiveRegexes();

    @ArraySchema(defaultValue = "[]")
    Set<String> exclusiveRegexes();
  }
}
