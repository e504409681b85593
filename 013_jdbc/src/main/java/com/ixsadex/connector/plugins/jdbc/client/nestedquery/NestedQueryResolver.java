package com.ixsadex.connector.plugins.jdbc.client.nestedquery;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Execute nested queries and keep in {@link Map}
 * where the key is the nested field name and the
 * values are the list of values related to that key.
 */
public interface NestedQueryResolver {
  /**
   * Executes all {@code query} by each {@code query} and get the relative rows
   *
   * @param primaryKey  the column name where the nested query will be join
   * @param knownFields the {@link Column#name()} from the super query
   * @return the nested queries where each nested query is keyd by {@code nestedField"Index"}
   * @throws JdbcException if it is not possible to execute and get the rows
   *                       for any of the nested queries
   */
  Map<String, List<Object>> getNestedQueries(final String primaryKey,
                                             final Set<String> knownFields) throws JdbcException;

  /**
   * Close and shutdown the executor to release its {@link Thread}s.
   */
  void close();
}
