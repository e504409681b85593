/*
 * Schema model for connection pooling limits and SSL handling. Its three values line up with the
 * int and boolean parameters of ConnectionManagerBuilder's withMaxTotal, withDefaultMaxPerRoute
 * and ignoreSSLValidation.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface ConnectionsConfig extends Model {
  @Property(title = "Connections Settings")
  Properties connectionsProperties();
  interface Properties extends Model {
    /**
     * Required, at least 1, default 1000; boxed as Integer while withMaxTotal takes an int.
     */
    @Property(title = "Max connections", description = "The maximum number of connections", order = 3, required = true)
    @NumberSchema(defaultValue = 1000, minimum = 1)
    Integer maxConnections();

    /**
     * With both defaults, the 1000 total only binds once at least five routes are busy: 1000
     * divided by 200 per route gives 5.
     */
    @Property(title = "Max per route", description = "Defines a connection limit per one HTTP route. In simple cases " +
        "you can understand this as a per target host limit. Under the hood things are a bit more interesting: " +
        "HttpClient maintains a couple of HttpRoute objects, which represent a chain of hosts each, like " +
        "proxy1 -> proxy2 -> targetHost. Connections are pooled on per-route basis. In simple cases, when you're " +
        "using default route-building mechanism and provide no proxy suport, your routes are likely to include " +
        "target host only, so per-route connection pool limit effectively becomes per-host limit.", order = 4, required = true)
    @NumberSchema(defaultValue = 200, minimum = 1)
    Integer maxPerRoute();

    /**
     * Neither required nor given a schema default, so the boxed Boolean may be absent.
     */
    @Property(title = "Ignore SSL Validation Exceptions", description = "Do not attempt to do an SSL Handshake and do not" +
        " verify the hostname of SSL certificates. Use this when accessing an https url with a self-signed or " +
        "enterprise certificate authority that you do not want to put in the Java keystore.", order = 5)
    @BooleanSchema
    Boolean ignoreSSLValidationExceptions();
  }
}
