package com.ixsadex.connector.plugins.jdbc.client.object;

/**
 * Format and resolve the response from a JDBC implementation.
 */
public interface ObjectResolver {

  Object resolve(final Object response);

}
