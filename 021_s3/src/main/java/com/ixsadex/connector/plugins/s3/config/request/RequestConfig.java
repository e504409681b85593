/*
 * Declares the client request settings as a schema model. A single requestConfig property groups a
 * page size and a retry count, and the annotations supply titles, descriptions, display order and
 * defaults of 1000 and 3.
 */
package com.ixsadex.connector.plugins.s3.config.request;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface RequestConfig extends Model {

  @SchemaAnnotations.Property
  Properties requestConfig();

  @SchemaAnnotations.ObjectSchema(title = "Request Settings",
      description = "Options to configure the client")
  interface Properties extends Model {

    /**
     * When no value is set, the schema default gives 1000 items per paginated request.
     */
    @SchemaAnnotations.Property(title = "Request page size",
        description = "Maximum number of items per paginated request",
        order = 1)
    @SchemaAnnotations.NumberSchema(defaultValue = 1000)
    Integer pageSize();

    /**
     * How often a failed request is retried after the first attempt.
     */
    @SchemaAnnotations.Property(title = "Request retry count",
        description = "Number of times a failed request is retried",
        order = 2)
    @SchemaAnnotations.NumberSchema(defaultValue = 3)
    Integer retryCount();
  }
}
