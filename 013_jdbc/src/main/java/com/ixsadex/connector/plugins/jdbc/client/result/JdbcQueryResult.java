package com.ixsadex.connector.plugins.jdbc.client.result;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;

import java.sql.ResultSetMetaData;

/**
 * A wrapper to a {@link ResultSet} to navigate through the results.
 *
 */
public interface JdbcQueryResult {

  /**
   * Navigate through the results
   * into {@link ResultSet} and consume the records
   *
   * @return {@code true} whether there are a next entry
   * @throws JdbcException if any error occurs while consuming the rows
   */
  boolean hasNext() throws JdbcException;

  /**
   * Get the column object from a {@link ResultSet}
   * at the specific {@code columnIndex}
   *
   * @param columnIndex the position of the column
   * @param type        {@code type} of the response
   * @param <T>         type of the response
   * @return an object from the {@link ResultSet} type
   * @throws JdbcException if any error occurs while getting
   *                       the object from the {@code columnIndex}
   */
  <T> T getObject(final int columnIndex, final Class<T> type) throws JdbcException;

  /**
   * @return returns the {@link ResultSetMetaData} object that describes the
   * {@link ResultSet} object's columns
   * @throws JdbcException if any error occurs while getting {@link ResultSetMetaData}
   */
  ResultSetMetaData getMetaData() throws JdbcException;

  /**
   * Close the {@link ResultSet},
   * {@link java.sql.Statement} and {@link java.sql.Connection}
   */
  void close();
}
