/*
 * Abstract value type exposing the four objects a query needs; the only construction path is
 * builder(), whose build() throws unless connection, statement, resultSet and columns were all
 * given.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

/**
 * Holder for the connection, statement, result set and columns of a JDBC query
 */
@AutoValue
public abstract class JdbcIteratorParams {
  public abstract Connection connection();
  public abstract Statement statement();
  public abstract ResultSet resultSet();
  public abstract List<Column> columns();

  /**
   * Each call returns a fresh, empty builder from the implementing class.
   */
  public static Builder builder() {
    return new AutoValue_JdbcIteratorParams.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder connection(Connection connection);
    public abstract Builder statement(Statement statement);
    public abstract Builder resultSet(ResultSet resultSet);
    public abstract Builder columns(List<Column> columns);
    public abstract JdbcIteratorParams build();
  }
}
