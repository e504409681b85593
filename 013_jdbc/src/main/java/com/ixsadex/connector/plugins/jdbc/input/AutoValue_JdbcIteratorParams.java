/*
 * Immutable value holding a JDBC connection, statement, result set and column list, created only
 * through the nested Builder because the constructor is private. Builder setters reject null as
 * soon as they are called, and build() checks that all four properties were set before
 * constructing. equals and hashCode use all four components, and toString lists them in the same
 * order.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

final class AutoValue_JdbcIteratorParams extends JdbcIteratorParams {

  private final Connection connection;

  private final Statement statement;

  private final ResultSet resultSet;

  private final List<Column> columns;

  /**
   * Reached only from Builder.build, which has already ensured no argument is null; that is why
   * equals and hashCode dereference the fields without null checks. The list is stored as the same
   * reference it was given, so later changes to it by the caller show through here.
   */
  private AutoValue_JdbcIteratorParams(
      Connection connection,
      Statement statement,
      ResultSet resultSet,
      List<Column> columns) {
    this.connection = connection;
    this.statement = statement;
    this.resultSet = resultSet;
    this.columns = columns;
  }

  @Override
  public Connection connection() {
    return connection;
  }

  @Override
  public Statement statement() {
    return statement;
  }

  @Override
  public ResultSet resultSet() {
    return resultSet;
  }

  @Override
  public List<Column> columns() {
    return columns;
  }

  @Override
  public String toString() {
    return "JdbcIteratorParams{"
        + "connection=" + connection + ", "
        + "statement=" + statement + ", "
        + "resultSet=" + resultSet + ", "
        + "columns=" + columns
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any JdbcIteratorParams, not only this class, and reads the other side through its
    // accessors rather than its fields.
    if (o instanceof JdbcIteratorParams) {
      JdbcIteratorParams that = (JdbcIteratorParams) o;
      return (this.connection.equals(that.connection()))
           && (this.statement.equals(that.statement()))
           && (this.resultSet.equals(that.resultSet()))
           && (this.columns.equals(that.columns()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each component in field order, multiplies by 1000003 and then XORs in
    // that component's hash, so the order of components affects the result; int overflow simply
    // wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= connection.hashCode();
    h$ *= 1000003;
    h$ ^= statement.hashCode();
    h$ *= 1000003;
    h$ ^= resultSet.hashCode();
    h$ *= 1000003;
    h$ ^= columns.hashCode();
    return h$;
  }

  /**
   * Mutable; each setter returns this so calls can be chained in any order, and calling a setter
   * again overwrites the earlier value.
   */
  static final class Builder extends JdbcIteratorParams.Builder {
    private Connection connection;
    private Statement statement;
    private ResultSet resultSet;
    private List<Column> columns;
    Builder() {
    }
    @Override
    public JdbcIteratorParams.Builder connection(Connection connection) {
      // Fails at set time with a message naming the property, rather than deferring the null to
      // build().
      if (connection == null) {
        throw new NullPointerException("Null connection");
      }
      this.connection = connection;
      return this;
    }
    @Override
    public JdbcIteratorParams.Builder statement(Statement statement) {
      if (statement == null) {
        throw new NullPointerException("Null statement");
      }
      this.statement = statement;
      return this;
    }
    @Override
    public JdbcIteratorParams.Builder resultSet(ResultSet resultSet) {
      if (resultSet == null) {
        throw new NullPointerException("Null resultSet");
      }
      this.resultSet = resultSet;
      return this;
    }
    @Override
    public JdbcIteratorParams.Builder columns(List<Column> columns) {
      if (columns == null) {
        throw new NullPointerException("Null columns");
      }
      this.columns = columns;
      return this;
    }
    @Override
    public JdbcIteratorParams build() {
      // Collects every unset name before failing, e.g. with only connection and columns set the
      // message is "Missing required properties: statement resultSet".
      String missing = "";
      if (connection == null) {
        missing += " connection";
      }
      if (statement == null) {
        missing += " statement";
      }
      if (resultSet == null) {
        missing += " resultSet";
      }
      if (columns == null) {
        missing += " columns";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its values, so calling build() again yields another instance sharing the
      // same objects.
      return new AutoValue_JdbcIteratorParams(
          this.connection,
          this.statement,
          this.resultSet,
          this.columns);
    }
  }

}
