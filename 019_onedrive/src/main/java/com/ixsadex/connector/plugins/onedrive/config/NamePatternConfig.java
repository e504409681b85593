/*
 * Declares a schema model that nests the regex and extension filter properties under one
 * "namePatternConfig" object, which OneDriveConfig.Properties inherits so those rules appear in
 * the connector configuration.
 */
package com.ixsadex.connector.plugins.onedrive.config;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

/**
 * Configuration for the name pattern component.
 */
public interface NamePatternConfig extends Model {

  @Property(name = "namePatternConfig")
  Properties namePatternConfig();

  @ObjectSchema(title = "Name Pattern Rules")
  interface Properties
      extends RegexConfig.Properties, ExtensionConfig.Properties, Model {

  }
}
