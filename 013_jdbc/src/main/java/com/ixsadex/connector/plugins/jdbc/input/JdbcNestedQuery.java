package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

/**
 * A collection of fields necessary for processing a nested query.
 *
 * <p>Queries within the root query support the creation of nested documents. Nested documents exist
 * when one or more columns from the root query can be used to reference a set of child rows in
 * another table. This is also referred to as a one-to-many relationship.
 */
@AutoValue
public abstract class JdbcNestedQuery {

  /**
   * All five properties are required. Null setters throw NullPointerException, and build() throws
   * IllegalStateException naming every unset property.
   */
  public abstract String query();

  /**
   * The values bound, in order, to the query's ? markers.
   */
  public abstract List<String> parameters();

  public abstract String fieldPrefix();

  public abstract Set<String> knownColumns();

  /**
   * No range check is applied; any int is accepted.
   */
  public abstract int fetchSize();

  public static Builder builder() {
    return new AutoValue_JdbcNestedQuery.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder query(String sql);

    public abstract Builder parameters(List<String> parameters);

    public abstract Builder fieldPrefix(String fieldPrefix);

    public abstract Builder knownColumns(Set<String> knownColumns);

    public abstract Builder fetchSize(int fetchSize);

    public abstract JdbcNestedQuery build();
  }
}
