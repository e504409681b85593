/*
 * Declares the group of HTTP timeout settings, all in milliseconds, nested under a single
 * Properties object. AEMConfig reaches the Properties object through requestProperties().
 * ConfigWrapper keeps each timeout as a boxed Integer, so a missing value stays null instead of
 * failing construction.
 */
package com.ixsadex.connector.plugins.aem.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

@RootSchema(title = "Groups", description = "Request Options", category = "object")
public interface RequestConfig extends Model {

  @Property
  Properties properties();

  @ObjectSchema(title = "Request Options",
      description = "A set of options for configuring requests to AEM instance.")
  interface Properties extends Model {

    /**
     * This is the limit for opening the TCP connection to the AEM host.
     */
    @Property(name = "connectTimeout", title = "Connect Timeout (ms)", description =
        "The timeout in milliseconds until a connection is established.\n" +
            "A timeout value of zero is interpreted as an infinite timeout. A negative value is interpreted as undefined.", order = 8)
    @NumberSchema(defaultValue = 10000)
    Integer connectTimeout();

    /**
     * This applies between packets once data is flowing, not to the whole response.
     */
    @Property(name = "socketTimeout", title = "Socket Timeout (ms)", description =
        "The socket timeout (SO_TIMEOUT) in milliseconds, which is the timeout for waiting for data" +
            " or, put differently, a maximum period inactivity between two consecutive data packets).\n" +
            "A timeout value of zero is interpreted as an infinite timeout. A negative value is interpreted as undefined.", order = 9)
    @NumberSchema(defaultValue = 10000)
    Integer socketTimeout();

    /**
     * This limits waiting for a pooled connection, not the server's reply.
     */
    @Property(name = "requestTimeout", title = "Request Timeout (ms)", description =
        "The timeout in milliseconds used when requesting a connection from the connection manager.\n" +
            "A timeout value of zero is interpreted as an infinite timeout. A negative value is interpreted as undefined", order = 10)
    @NumberSchema(defaultValue = 10000)
    Integer requestTimeout();
  }
}
