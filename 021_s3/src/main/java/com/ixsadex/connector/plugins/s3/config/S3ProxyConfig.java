/*
 * Schema section for an optional proxy; all three values are plain strings, and
 * S3ConfigHelper.useProxy enables the proxy only when every one of them is non-blank.
 */
package com.ixsadex.connector.plugins.s3.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface S3ProxyConfig extends Model {

    @SchemaAnnotations.Property(title = "Proxy Host", description = "The optional proxy protocol, host and endpoint through which the client will connect", order = 1)
    @SchemaAnnotations.StringSchema
    String proxyEndpoint();

    @SchemaAnnotations.Property(title = "Proxy Username", description = "The optional username to use when connecting through a proxy", order = 2)
    @SchemaAnnotations.StringSchema
    String proxyUsername();

    @SchemaAnnotations.Property(title = "Proxy Password", description = "The optional password to use when connecting through a proxy", order = 3)
    @SchemaAnnotations.StringSchema
    String proxyPassword();

}
