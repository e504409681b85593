/*
 * Declares the HTTP connection options block, exposed as connections(). The client provider copies
 * both values into its pool model: maxConnections becomes the total pool size, and
 * ignoreSSLValidationExceptions is passed on unchanged.
 */
package com.ixsadex.connector.plugins.sitecore.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SiteCoreHttpClientConfig extends Model {
  @Property
  Properties connections();

  @ObjectSchema(
      title = "Http client connection options",
      description = "A set of options for configuring the http client behavior."
  )
  interface Properties extends Model {
    /**
     * Boxed Integer with default 10 and minimum 1, so the schema never allows an empty pool.
     */
    @Property(
        title = "Max connections",
        description = "The maximum number of connections",
        required = true,
        order = 3
    )
    @NumberSchema(defaultValue = 10, minimum = 1)
    Integer maxConnections();
    
    /**
     * Unlike maxConnections, this flag is neither required nor given a declared default.
     */
    @Property(
        title = "Ignore SSL Validation Exceptions",
        description = "Do not attempt to do an SSL Handshake and do not verify the hostname of SSL certificates. "
            + "Use this when accessing an https url with a self-signed or enterprise certificate authority that "
            + "you do not want to put in the Java keystore.",
        order = 4
    )
    @BooleanSchema
    Boolean ignoreSSLValidationExceptions();
  }
}
