/*
 * Immutable JdbcNestedQuery carrying the SQL, its ordered parameters, a field prefix, a set of
 * known columns and a fetch size, created through the nested Builder. Reference properties are
 * held as passed, so equals, hashCode and toString reflect the current contents of the list and
 * the set.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import java.util.List;
import java.util.Set;

final class AutoValue_JdbcNestedQuery extends JdbcNestedQuery {

  private final String query;

  private final List<String> parameters;

  private final String fieldPrefix;

  private final Set<String> knownColumns;

  /**
   * Stored as a primitive, so a built query has no unset state for it; the Builder tracks the
   * unset case separately.
   */
  private final int fetchSize;

  private AutoValue_JdbcNestedQuery(
      String query,
      List<String> parameters,
      String fieldPrefix,
      Set<String> knownColumns,
      int fetchSize) {
    this.query = query;
    // The list and the set are not copied here, so changes the caller makes to them afterwards are
    // visible through the accessors.
    this.parameters = parameters;
    this.fieldPrefix = fieldPrefix;
    this.knownColumns = knownColumns;
    this.fetchSize = fetchSize;
  }

  @Override
  public String query() {
    return query;
  }

  @Override
  public List<String> parameters() {
    return parameters;
  }

  @Override
  public String fieldPrefix() {
    return fieldPrefix;
  }

  @Override
  public Set<String> knownColumns() {
    return knownColumns;
  }

  @Override
  public int fetchSize() {
    return fetchSize;
  }

  @Override
  public String toString() {
    return "JdbcNestedQuery{"
        + "query=" + query + ", "
        + "parameters=" + parameters + ", "
        + "fieldPrefix=" + fieldPrefix + ", "
        + "knownColumns=" + knownColumns + ", "
        + "fetchSize=" + fetchSize
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof JdbcNestedQuery) {
      JdbcNestedQuery that = (JdbcNestedQuery) o;
      // List equality is order-sensitive, so the same parameters in a different order make two
      // queries unequal, while knownColumns compares as a set regardless of order and fetchSize
      // compares by value.
      return (this.query.equals(that.query()))
           && (this.parameters.equals(that.parameters()))
           && (this.fieldPrefix.equals(that.fieldPrefix()))
           && (this.knownColumns.equals(that.knownColumns()))
           && (this.fetchSize == that.fetchSize());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.query.hashCode();
    h$ *= 1000003;
    h$ ^= this.parameters.hashCode();
    h$ *= 1000003;
    h$ ^= this.fieldPrefix.hashCode();
    h$ *= 1000003;
    h$ ^= this.knownColumns.hashCode();
    h$ *= 1000003;
    // The int fetch size is XORed in directly, so a fetchSize of 0 leaves the running hash
    // unchanged at this step.
    h$ ^= this.fetchSize;
    return h$;
  }

  static final class Builder extends JdbcNestedQuery.Builder {
    private String query;
    private List<String> parameters;
    private String fieldPrefix;
    private Set<String> knownColumns;
    /**
     * Boxed so that null can mean never set; build() relies on this to report fetchSize as
     * missing, even though the setter takes an int.
     */
    private Integer fetchSize;
    Builder() {
    }
    @Override
    public JdbcNestedQuery.Builder query(String query) {
      // Each reference setter rejects null immediately, so build() only reports properties whose
      // setter was never called.
      if (query == null) {
        throw new NullPointerException("Null query");
      }
      this.query = query;
      return this;
    }
    @Override
    public JdbcNestedQuery.Builder parameters(List<String> parameters) {
      if (parameters == null) {
        throw new NullPointerException("Null parameters");
      }
      this.parameters = parameters;
      return this;
    }
    @Override
    public JdbcNestedQuery.Builder fieldPrefix(String fieldPrefix) {
      if (fieldPrefix == null) {
        throw new NullPointerException("Null fieldPrefix");
      }
      this.fieldPrefix = fieldPrefix;
      return this;
    }
    @Override
    public JdbcNestedQuery.Builder knownColumns(Set<String> knownColumns) {
      if (knownColumns == null) {
        throw new NullPointerException("Null knownColumns");
      }
      this.knownColumns = knownColumns;
      return this;
    }
    @Override
    public JdbcNestedQuery.Builder fetchSize(int fetchSize) {
      // There is no range check, so zero or negative fetch sizes are accepted and kept.
      this.fetchSize = fetchSize;
      return this;
    }
    @Override
    public JdbcNestedQuery build() {
      // Lists all unset properties, e.g. only query set gives "Missing required properties:
      // parameters fieldPrefix knownColumns fetchSize".
      String missing = "";
      if (this.query == null) {
        missing += " query";
      }
      if (this.parameters == null) {
        missing += " parameters";
      }
      if (this.fieldPrefix == null) {
        missing += " fieldPrefix";
      }
      if (this.knownColumns == null) {
        missing += " knownColumns";
      }
      if (this.fetchSize == null) {
        missing += " fetchSize";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // fetchSize is unboxed into the int field; this is reached only after the null check above,
      // so the unboxing cannot throw.
      return new AutoValue_JdbcNestedQuery(
          this.query,
          this.parameters,
          this.fieldPrefix,
          this.knownColumns,
          this.fetchSize);
    }
  }

}
