/*
 * Concrete immutable JdbConnectionValidationResult with value semantics: the nested Builder
 * collects field, message and the success flag, and build checks that the flag was set before
 * calling the private constructor. field and message may stay null, and equals, hashCode and
 * toString treat null as an ordinary value.
 */
package com.ixsadex.connector.plugins.jdbc.validation;

import javax.annotation.Nullable;

final class AutoValue_JdbConnectionValidationResult extends JdbConnectionValidationResult {

  private final String field;
  private final String message;
  private final boolean isConnectionSuccessful;

  private AutoValue_JdbConnectionValidationResult(
      @Nullable String field,
      @Nullable String message,
      boolean isConnectionSuccessful) {
    this.field = field;
    this.message = message;
    this.isConnectionSuccessful = isConnectionSuccessful;
  }

  @Nullable
  @Override
  public String field() {
    return field;
  }

  @Nullable
  @Override
  public String message() {
    return message;
  }

  @Override
  public boolean isConnectionSuccessful() {
    return isConnectionSuccessful;
  }

  @Override
  public String toString() {
    return "JdbConnectionValidationResult{"
        + "field=" + field + ", "
        + "message=" + message + ", "
        + "isConnectionSuccessful=" + isConnectionSuccessful
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors, so any JdbConnectionValidationResult with equal field,
    // message (null matching only null) and flag is equal, not just instances of this class.
    if (o instanceof JdbConnectionValidationResult) {
      JdbConnectionValidationResult that = (JdbConnectionValidationResult) o;
      return (this.field == null ? that.field() == null : this.field.equals(that.field()))
          && (this.message == null ? that.message() == null : this.message.equals(that.message()))
          && (this.isConnectionSuccessful == that.isConnectionSuccessful());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running hash and xors in one field, with a null field adding 0, so
    // the field order affects the result; the flag adds 1231 or 1237, the same values
    // Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (field == null) ? 0 : field.hashCode();
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    h$ *= 1000003;
    h$ ^= isConnectionSuccessful ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends JdbConnectionValidationResult.Builder {
    private String field;
    private String message;
    /**
     * Boxed so that null can mean the flag was never set.
     */
    private Boolean isConnectionSuccessful;
    Builder() {
    }
    @Override
    public JdbConnectionValidationResult.Builder field(String field) {
      this.field = field;
      return this;
    }
    @Override
    public JdbConnectionValidationResult.Builder message(String message) {
      this.message = message;
      return this;
    }
    @Override
    public JdbConnectionValidationResult.Builder isConnectionSuccessful(boolean isConnectionSuccessful) {
      this.isConnectionSuccessful = isConnectionSuccessful;
      return this;
    }
    @Override
    public JdbConnectionValidationResult build() {
      // Collects the names of required properties still unset; only the flag is required, so a
      // Builder used without setting it throws IllegalStateException here.
      String missing = "";
      if (this.isConnectionSuccessful == null) {
        missing += " isConnectionSuccessful";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_JdbConnectionValidationResult(
          this.field,
          this.message,
          this.isConnectionSuccessful);
    }
  }

}
