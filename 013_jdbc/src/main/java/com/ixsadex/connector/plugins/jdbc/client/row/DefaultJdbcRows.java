/*
 * Reads every row of a query result into a map from column name to the list of that column's
 * values, one entry per row in row order, passing each value through the object resolver; closing
 * it closes the underlying result.
 */
package com.ixsadex.connector.plugins.jdbc.client.row;

import com.ixsadex.connector.plugins.jdbc.client.object.ObjectResolver;
import com.ixsadex.connector.plugins.jdbc.client.result.JdbcQueryResult;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcRuntimeException;
import com.ixsadex.connector.plugins.jdbc.input.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultJdbcRows implements JdbcRows {

  private final JdbcQueryResult queryResult;
  private final List<Column> columns;
  private final ObjectResolver objectResolver;
  private final Map<String, List<Object>> result;

  public DefaultJdbcRows(final JdbcQueryResult queryResult,
                         final List<Column> columns,
                         final ObjectResolver objectResolver) {
    this.queryResult = queryResult;
    this.columns = columns;
    this.result = new HashMap<>();
    this.objectResolver = objectResolver;
  }

  @Override
  public Map<String, List<Object>> fetch() throws JdbcException {
    try {
      // Seeding every column first means an empty result still yields each name with an empty
      // list, and computeIfPresent below adds only to these seeded lists.
      columns.forEach(column -> result.put(column.name(), new ArrayList<>()));

      while (queryResult.hasNext()) {
        // hasNext also moves on to later result sets, so rows from all of them are appended.
        columns.forEach(this::processColumn);
      }
    } catch (final Exception e) {
      throw JdbcException.create(e.getMessage(), e);

    }

    return result;
  }

  private void processColumn(final Column column) {
    try {
      final Object response = queryResult.getObject(column.index(), column.type());
      result.computeIfPresent(column.name(), (key, values) -> {
        values.add(objectResolver.resolve(response));
        return values;
      });

    } catch (final Exception e) {
      // The exception is unchecked so it can leave the forEach lambda, and the catch in fetch
      // rewraps it as JdbcException.
      throw JdbcRuntimeException.create(e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    queryResult.close();
  }
}
