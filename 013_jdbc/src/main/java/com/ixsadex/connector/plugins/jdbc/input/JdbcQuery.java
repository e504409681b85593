package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;

/**
 * A SQL query together with its pagination data.
 *
 * <p>The {@link #query()} string may contain these variables:
 *
 * <ul>
 *   <li>{@value #LIMIT_VAR}
 *   <li>{@value #OFFSET_VAR}
 * </ul>
 *
 * {@link #sql()} replaces them with {@link #limit()} and {@link #offset()}.
 */
@AutoValue
public abstract class JdbcQuery {
  public static final String LIMIT_VAR = "${limit}";
  public static final String OFFSET_VAR = "${offset}";

  public abstract String query();

  public abstract int limit();

  public abstract int offset();

  public static Builder builder() {
    return new AutoValue_JdbcQuery.Builder();
  }

  /**
   * Plain text replacement of every occurrence. For example, "LIMIT ${limit} OFFSET ${offset}"
   * with limit 100 and offset 200 becomes "LIMIT 100 OFFSET 200". A query without the variables is
   * returned unchanged.
   */
  public String sql() {
    return query().replace(LIMIT_VAR, String.valueOf(limit())).replace(OFFSET_VAR, String.valueOf(offset()));
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder query(String sql);

    public abstract Builder limit(int limit);

    public abstract Builder offset(int offset);

    public abstract JdbcQuery build();
  }
}
