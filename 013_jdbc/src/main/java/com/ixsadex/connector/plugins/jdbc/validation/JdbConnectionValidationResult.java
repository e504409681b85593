/*
 * Immutable outcome of the JDBC connection test: a success flag plus, on failure, the
 * configuration field to blame and a message. builder(boolean) presets the flag, so its builders
 * always build, while field and message may stay null.
 */
package com.ixsadex.connector.plugins.jdbc.validation;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
abstract public class JdbConnectionValidationResult {

  @Nullable
  abstract public String field();
  @Nullable
  abstract public String message();
  abstract public boolean isConnectionSuccessful();

  public static Builder builder(boolean isConnectionSuccessful) {
    return new AutoValue_JdbConnectionValidationResult.Builder()
        .isConnectionSuccessful(isConnectionSuccessful);
  }

  @AutoValue.Builder
  abstract public static class Builder {

    abstract public Builder field(String field);

    abstract public Builder message(String message);

    abstract public Builder isConnectionSuccessful(boolean isConnectionSuccessful);

    abstract public JdbConnectionValidationResult build();
  }
}
