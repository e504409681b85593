/*
 * Immutable value holding a JDBC connection, statement, result set, a set of known column names
 * and a column list, created only through the nested Builder. Setters reject null immediately, and
 * build() fails unless all five properties were set. equals and hashCode combine all five
 * components, and toString prints them in declaration order.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

final class AutoValue_JdbcRowsParams extends JdbcRowsParams {

  private final Connection connection;

  private final Statement statement;

  private final ResultSet resultSet;

  private final Set<String> knownColumns;

  private final List<Column> columns;

  /**
   * Only Builder.build calls this, after confirming each argument is non-null, so the other
   * methods dereference fields freely. The set and list are kept as the references passed in, not
   * copies.
   */
  private AutoValue_JdbcRowsParams(
      Connection connection,
      Statement statement,
      ResultSet resultSet,
      Set<String> knownColumns,
      List<Column> columns) {
    this.connection = connection;
    this.statement = statement;
    this.resultSet = resultSet;
    this.knownColumns = knownColumns;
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
  public Set<String> knownColumns() {
    return knownColumns;
  }

  @Override
  public List<Column> columns() {
    return columns;
  }

  @Override
  public String toString() {
    return "JdbcRowsParams{"
        + "connection=" + connection + ", "
        + "statement=" + statement + ", "
        + "resultSet=" + resultSet + ", "
        + "knownColumns=" + knownColumns + ", "
        + "columns=" + columns
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any JdbcRowsParams through its accessors; knownColumns uses Set equality,
    // so element order is irrelevant there, while columns uses List equality, where order matters.
    if (o instanceof JdbcRowsParams) {
      JdbcRowsParams that = (JdbcRowsParams) o;
      return (this.connection.equals(that.connection()))
           && (this.statement.equals(that.statement()))
           && (this.resultSet.equals(that.resultSet()))
           && (this.knownColumns.equals(that.knownColumns()))
           && (this.columns.equals(that.columns()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each of the five components in field order, multiplies the running value by 1000003 and
    // XORs in the component's hash; starting from 1, one step gives 1000003 ^
    // connection.hashCode(), and later overflow wraps silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= connection.hashCode();
    h$ *= 1000003;
    h$ ^= statement.hashCode();
    h$ *= 1000003;
    h$ ^= resultSet.hashCode();
    h$ *= 1000003;
    h$ ^= knownColumns.hashCode();
    h$ *= 1000003;
    h$ ^= columns.hashCode();
    return h$;
  }

  /**
   * Mutable and reusable; setters may be called in any order, chain by returning this, and
   * overwrite earlier values when repeated.
   */
  static final class Builder extends JdbcRowsParams.Builder {
    private Connection connection;
    private Statement statement;
    private ResultSet resultSet;
    private Set<String> knownColumns;
    private List<Column> columns;
    Builder() {
    }
    @Override
    public JdbcRowsParams.Builder connection(Connection connection) {
      if (connection == null) {
        throw new NullPointerException("Null connection");
      }
      this.connection = connection;
      return this;
    }
    @Override
    public JdbcRowsParams.Builder statement(Statement statement) {
      if (statement == null) {
        throw new NullPointerException("Null statement");
      }
      this.statement = statement;
      return this;
    }
    @Override
    public JdbcRowsParams.Builder resultSet(ResultSet resultSet) {
      if (resultSet == null) {
        throw new NullPointerException("Null resultSet");
      }
      this.resultSet = resultSet;
      return this;
    }
    /**
     * As with the other setters, a null set is refused here with a NullPointerException naming the
     * property.
     */
    @Override
    public JdbcRowsParams.Builder knownColumns(Set<String> knownColumns) {
      if (knownColumns == null) {
        throw new NullPointerException("Null knownColumns");
      }
      this.knownColumns = knownColumns;
      return this;
    }
    @Override
    public JdbcRowsParams.Builder columns(List<Column> columns) {
      if (columns == null) {
        throw new NullPointerException("Null columns");
      }
      this.columns = columns;
      return this;
    }
    @Override
    public JdbcRowsParams build() {
      // Gathers all unset property names, e.g. if only knownColumns is missing the exception reads
      // "Missing required properties: knownColumns".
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
      if (knownColumns == null) {
        missing += " knownColumns";
      }
      if (columns == null) {
        missing += " columns";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Values stay in the builder afterwards, so repeated build() calls return distinct instances
      // over the same objects.
      return new AutoValue_JdbcRowsParams(
          this.connection,
          this.statement,
          this.resultSet,
          this.knownColumns,
          this.columns);
    }
  }

}
