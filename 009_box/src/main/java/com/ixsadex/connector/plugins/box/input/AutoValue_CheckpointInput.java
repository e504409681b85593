/*
 * Immutable CheckpointInput value holding three strings: an input id, a created-after value and a
 * stream position. Instances come only from the nested Builder, because the constructor is
 * private. The builder's setters reject null and autoBuild refuses to build while any property is
 * unset, so every field of a built instance is non-null. equals and hashCode cover all three
 * fields.
 */
package com.ixsadex.connector.plugins.box.input;

final class AutoValue_CheckpointInput extends CheckpointInput {
  private final String inputId;

  private final String createdAfter;

  private final String streamPosition;

  /**
   * Reached only from Builder.autoBuild, which has already checked that none of the arguments is
   * null.
   */
  private AutoValue_CheckpointInput(String inputId, String createdAfter, String streamPosition) {
    this.inputId = inputId;
    this.createdAfter = createdAfter;
    this.streamPosition = streamPosition;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String createdAfter() {
    return createdAfter;
  }

  @Override
  public String streamPosition() {
    return streamPosition;
  }

  @Override
  public String toString() {
    return "CheckpointInput{"
         + "inputId=" + inputId + ", "
         + "createdAfter=" + createdAfter + ", "
         + "streamPosition=" + streamPosition
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the CheckpointInput type rather than this class, so any CheckpointInput
    // with the same three values counts as equal.
    if (o instanceof CheckpointInput) {
      CheckpointInput that = (CheckpointInput) o;
      // Calling equals on the fields without a null guard relies on the builder never letting a
      // null value through.
      return (this.inputId.equals(that.inputId()))
           && (this.createdAfter.equals(that.createdAfter()))
           && (this.streamPosition.equals(that.streamPosition()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing in its hash, so swapping
    // two field values usually changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= createdAfter.hashCode();
    h$ *= 1000003;
    h$ ^= streamPosition.hashCode();
    return h$;
  }

  static final class Builder extends CheckpointInput.Builder {
    private String inputId;
    private String createdAfter;
    private String streamPosition;
    Builder() {
    }
    @Override
    CheckpointInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public CheckpointInput.Builder createdAfter(String createdAfter) {
      if (createdAfter == null) {
        throw new NullPointerException("Null createdAfter");
      }
      this.createdAfter = createdAfter;
      return this;
    }
    @Override
    public CheckpointInput.Builder streamPosition(String streamPosition) {
      if (streamPosition == null) {
        throw new NullPointerException("Null streamPosition");
      }
      this.streamPosition = streamPosition;
      return this;
    }
    @Override
    CheckpointInput autoBuild() {
      // Every unset property name is appended before throwing. For example, with only inputId set,
      // the message is "Missing required properties: createdAfter streamPosition".
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.createdAfter == null) {
        missing += " createdAfter";
      }
      if (this.streamPosition == null) {
        missing += " streamPosition";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CheckpointInput(
          this.inputId,
          this.createdAfter,
          this.streamPosition);
    }
  }

}
