package com.ixsadex.connector.plugins.jdbc.client.result;

import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keep a {@link Statement} open and navigate into their results
 * according to the JDBC specification. The {@code hasNext}
 * operation will handle the {@link ResultSet#next()} and
 * if it is exhausted, it will move to the next result
 * as specified in {@link Statement#getUpdateCount()} or
 * {@link Statement#getMoreResults()}
 */
public class DefaultJdbcQueryResult implements JdbcQueryResult {
  private static final Logger logger = LoggerFactory.getLogger(JdbcQueryResult.class);

  private ResultSet resultSet;
  private final Connection connection;
  private final Statement statement;

  public DefaultJdbcQueryResult(final Connection connection,
                                final Statement statement,
                                final ResultSet resultSet) {
    this.resultSet = resultSet;
    this.connection = connection;
    this.statement = statement;
  }

  @Override
  public boolean hasNext() throws JdbcException {
    try {
      if (resultSet.next()) {
        return true;
      }
      while (true) {
        if (statement.getMoreResults()) {
          resultSet = statement.getResultSet();
          if (resultSet.next()) {
            return true;
          }
        } else if (statement.getUpdateCount() == -1) {
          return false;
        }
      }
    } catch (final SQLException e) {
      throw JdbcException.create(e.getMessage(), e);
    }
  }

  @Override
  public <T> T getObject(final int columnIndex, final Class<T> type) throws JdbcException {
    try {
      return resultSet.getObject(columnIndex, type);
    } catch (final SQLException e) {
      throw JdbcException.create(e.getMessage(), e);
    }
  }

  @Override
  public ResultSetMetaData getMetaData() throws JdbcException {
    try {
      return resultSet.getMetaData();
    } catch (final SQLException e) {
      throw JdbcException.create(e.getMessage(), e);
    }
  }

  /**
   * Close the {@link ResultSet},
   * {@link Statement} and {@link Connection}
   */
  @Override
  public void close() {
    closeQuietly(resultSet);
    closeQuietly(statement);
    closeQuietly(connection);
  }

  private static void closeQuietly(final AutoCloseable autoCloseable) {
    try {
      autoCloseable.close();
    } catch (final Exception e) {
      logger.error("Error while closing", e);
    }
  }
}
