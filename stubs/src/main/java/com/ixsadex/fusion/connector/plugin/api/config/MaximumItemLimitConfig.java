// Stand-in for the connector host's plugin API: the maximum item limit mixin.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;

public interface MaximumItemLimitConfig extends Model {

  Properties maximumItemLimitConfig();

  interface Properties extends Model {

    /** -1 means no limit. */
    @NumberSchema(defaultValue = -1)
    Integer maxItems();
  }
}
