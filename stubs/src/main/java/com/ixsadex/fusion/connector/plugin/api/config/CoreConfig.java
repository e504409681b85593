// Stand-in for the connector host's plugin API: the host's core datasource settings.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;

public interface CoreConfig extends Model {

  FetchSystemSettings fetchSettings();

  interface FetchSystemSettings extends Model {

    @NumberSchema(defaultValue = 5)
    int numFetchThreads();

    /** Seconds. */
    @NumberSchema(defaultValue = 86400)
    long indexingInactivityTimeout();
  }
}
