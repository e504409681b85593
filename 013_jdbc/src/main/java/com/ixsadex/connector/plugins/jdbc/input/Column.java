/*
 * Describes a column by its name, index and Java class, set through the Builder returned by
 * builder().
 */
package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Column {

  public abstract String name();

  public abstract int index();

  public abstract Class<?> type();

  public static Builder builder() {
    return new AutoValue_Column.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder name(String name);

    public abstract Builder index(int index);

    public abstract Builder type(Class<?> type);

    public abstract Column build();
  }
}
