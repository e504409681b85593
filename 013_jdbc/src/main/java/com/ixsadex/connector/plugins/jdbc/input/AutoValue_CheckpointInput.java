/*
 * Immutable CheckpointInput holding inputId and created, both non-null. Instances come from the
 * nested Builder, and equality, hashing and toString all use both fields.
 */
package com.ixsadex.connector.plugins.jdbc.input;

final class AutoValue_CheckpointInput extends CheckpointInput {

  private final String inputId;

  private final String created;

  private AutoValue_CheckpointInput(
      String inputId,
      String created) {
    this.inputId = inputId;
    this.created = created;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String created() {
    return created;
  }

  @Override
  public String toString() {
    return "CheckpointInput{"
        + "inputId=" + inputId + ", "
        + "created=" + created
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any CheckpointInput subtype can compare equal, since the comparison goes through its
    // accessors rather than its fields.
    if (o instanceof CheckpointInput) {
      CheckpointInput that = (CheckpointInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.created.equals(that.created()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the fields in order: h = ((1 * 1000003) ^ inputId.hashCode()) * 1000003 ^
    // created.hashCode(), and int overflow wraps silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.inputId.hashCode();
    h$ *= 1000003;
    h$ ^= this.created.hashCode();
    return h$;
  }

  static final class Builder extends CheckpointInput.Builder {
    private String inputId;
    private String created;
    Builder() {
    }
    /**
     * The setter is package-private, and CheckpointInput.Builder.build() always calls it with
     * "checkpoint" before autoBuild(), so callers outside the package cannot choose the id.
     */
    @Override
    CheckpointInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public CheckpointInput.Builder created(String created) {
      if (created == null) {
        throw new NullPointerException("Null created");
      }
      this.created = created;
      return this;
    }
    @Override
    CheckpointInput autoBuild() {
      // Collects every unset property; for example, with neither set the message is "Missing
      // required properties: inputId created".
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.created == null) {
        missing += " created";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CheckpointInput(
          this.inputId,
          this.created);
    }
  }

}
