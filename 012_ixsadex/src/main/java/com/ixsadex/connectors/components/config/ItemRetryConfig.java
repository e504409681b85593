package com.ixsadex.connectors.components.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

/**
 * Configuration mixin for retrying a failed item; a connector hands it to its emitters through
 * {@link com.ixsadex.connectors.components.processor.EmitterConfig}.
 */
public interface ItemRetryConfig extends Model {

  @Property(title = "Item Retry Properties")
  Properties itemRetryProperties();

  @ObjectSchema(title = "Item Retry Properties")
  interface Properties extends Model {
  }
}
