/*
 * Row stream of column-to-value maps that counts rows and must be closed.
 */
package com.ixsadex.connector.plugins.jdbc.client.iterator;

import java.util.Iterator;
import java.util.Map;

public interface JdbcIterator extends Iterator<Map<String, Object>>, AutoCloseable {

    int getTotalCount();

}
