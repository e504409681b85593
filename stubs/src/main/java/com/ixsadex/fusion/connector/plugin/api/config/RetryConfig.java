// Stand-in for the connector host's plugin API: the fetch retry mixin.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import java.util.Set;

public interface RetryConfig extends Model {

  Properties fetchRetryProperties();

  interface Properties extends Model {

    @NumberSchema(defaultValue = 100)
    long delayMs();

    @NumberSchema(defaultValue = 30000)
    long maxDelayTimeMs();

    @NumberSchema(defaultValue = 2)
    double delayFactor();

    @NumberSchema(defaultValue = 7)
    int maxRetries();

    @NumberSchema(defaultValue = 60000)
    long maxTimeLimitMs();

    @ArraySchema(defaultValue = "[]")
    Set<String> errorExclusions();
  }
}
