/*
 * Streams rows of an open query result as maps from column name to value. `hasNext` advances the
 * shared result and `next` reads the current row, so callers must alternate them, calling
 * `hasNext` before each `next`. Each value is read with its column's index and class, then passed
 * through the `ObjectResolver`. Closing the iterator closes the result and with it the connection.
 */
package com.ixsadex.connector.plugins.jdbc.client.iterator;

import com.ixsadex.connector.plugins.jdbc.client.object.ObjectResolver;
import com.ixsadex.connector.plugins.jdbc.client.result.JdbcQueryResult;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcRuntimeException;
import com.ixsadex.connector.plugins.jdbc.input.Column;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultJdbcIterator implements JdbcIterator {

    private final JdbcQueryResult queryResult;
    private final List<Column> columns;
    private final ObjectResolver objectResolver;
    /**
     * Counts `next` calls; it is incremented before reading, so a row that fails during reading is
     * still counted.
     */
    private final AtomicInteger totalCount = new AtomicInteger(0);


    public DefaultJdbcIterator(JdbcQueryResult queryResult,
                               List<Column> columns,
                               ObjectResolver objectResolver) {
        this.queryResult = queryResult;
        this.columns = columns;
        this.objectResolver = objectResolver;
    }

    @Override
    public boolean hasNext() {
        try {
            // Delegates to the result, which may move the cursor here, so `next` alone does not
            // advance it.
            return queryResult.hasNext();
        } catch (Exception e) {
           throw JdbcRuntimeException.create(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> next() {
        totalCount.incrementAndGet();
        // A HashMap keeps no column order, and if two columns share a name the later one
        // overwrites the earlier.
        Map<String, Object> document = new HashMap<>();
        columns.forEach(column -> {
            try {
                Object response = queryResult.getObject(column.index(), column.type());
                document.put(column.name(), objectResolver.resolve(response));
            } catch (Exception e) {
                throw JdbcRuntimeException.create(e.getMessage(), e);
            }
        });
        return document;
    }

    @Override
    public int getTotalCount() {
        return totalCount.get();
    }

    @Override
    public void close() {
        queryResult.close();
    }

}
