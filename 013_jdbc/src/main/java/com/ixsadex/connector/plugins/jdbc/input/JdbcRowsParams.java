/*
 * Abstract value type for a query's connection, statement, result set, known column names and
 * columns; instances come only from builder(), and build() insists that all five were set, in
 * whatever order the setters were called.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

@AutoValue
public abstract class JdbcRowsParams {
  public abstract Connection connection();
  public abstract Statement statement();
  public abstract ResultSet resultSet();
  public abstract Set<String> knownColumns();
  public abstract List<Column> columns();

  /**
   * Returns a new empty builder each time, so separate builds do not share state.
   */
  public static Builder builder() {
    return new AutoValue_JdbcRowsParams.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder connection(Connection connection);
    public abstract Builder statement(Statement statement);
    public abstract Builder resultSet(ResultSet resultSet);
    public abstract Builder columns(List<Column> columns);
    public abstract Builder knownColumns(Set<String> knownColumns);
    public abstract JdbcRowsParams build();
  }
}
