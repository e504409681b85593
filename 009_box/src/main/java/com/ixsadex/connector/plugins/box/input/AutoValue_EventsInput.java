/*
 * Immutable EventsInput value holding an input id, a created-after value and a stream position,
 * all as strings. The private constructor leaves the nested Builder as the only way to create one.
 * Its setters throw NullPointerException on null, and autoBuild throws IllegalStateException
 * naming each property that is still unset. A built instance therefore never holds a null, which
 * lets equals and hashCode use the fields directly.
 */
package com.ixsadex.connector.plugins.box.input;

final class AutoValue_EventsInput extends EventsInput {
  private final String inputId;

  private final String createdAfter;

  private final String streamPosition;

  /**
   * Called only from autoBuild, after the missing-property check has passed.
   */
  private AutoValue_EventsInput(String inputId, String createdAfter, String streamPosition) {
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
    return "EventsInput{"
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
    // Any EventsInput implementation with matching values is equal to this one, because its values
    // are read through the accessors.
    if (o instanceof EventsInput) {
      EventsInput that = (EventsInput) o;
      return (this.inputId.equals(that.inputId()))
           && (this.createdAfter.equals(that.createdAfter()))
           && (this.streamPosition.equals(that.streamPosition()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash starts at 1, and for each field in declaration order it is multiplied by 1000003
    // and XOR-ed with that field's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= createdAfter.hashCode();
    h$ *= 1000003;
    h$ ^= streamPosition.hashCode();
    return h$;
  }

  static final class Builder extends EventsInput.Builder {
    private String inputId;
    private String createdAfter;
    private String streamPosition;
    Builder() {
    }
    @Override
    EventsInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public EventsInput.Builder createdAfter(String createdAfter) {
      if (createdAfter == null) {
        throw new NullPointerException("Null createdAfter");
      }
      this.createdAfter = createdAfter;
      return this;
    }
    @Override
    public EventsInput.Builder streamPosition(String streamPosition) {
      if (streamPosition == null) {
        throw new NullPointerException("Null streamPosition");
      }
      this.streamPosition = streamPosition;
      return this;
    }
    @Override
    EventsInput autoBuild() {
      // All three checks run before throwing, so one exception reports every gap. With nothing
      // set, the message is "Missing required properties: inputId createdAfter streamPosition".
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
      return new AutoValue_EventsInput(
          this.inputId,
          this.createdAfter,
          this.streamPosition);
    }
  }

}
