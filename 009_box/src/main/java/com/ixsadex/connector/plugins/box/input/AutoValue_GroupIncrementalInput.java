/*
 * Immutable value pairing a group id with an event type under an input id, all three required. The
 * Builder rejects null on each setter, and autoBuild lists any property still unset before
 * constructing. equals and hashCode compare and mix all three fields, so two inputs with the same
 * values behave as the same key in a map or set.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connectors.components.events.EventContext;

final class AutoValue_GroupIncrementalInput extends GroupIncrementalInput {

  private final String inputId;
  private final String groupId;
  private final EventContext.EventType eventType;

  private AutoValue_GroupIncrementalInput(
      String inputId,
      String groupId,
      EventContext.EventType eventType) {
    this.inputId = inputId;
    this.groupId = groupId;
    this.eventType = eventType;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String groupId() {
    return groupId;
  }

  @Override
  public EventContext.EventType eventType() {
    return eventType;
  }

  @Override
  public String toString() {
    return "GroupIncrementalInput{"
        + "inputId=" + inputId + ", "
        + "groupId=" + groupId + ", "
        + "eventType=" + eventType
        + "}";
  }

  /**
   * Accepts any GroupIncrementalInput, not just this class, and compares through its accessors.
   * The fields are dereferenced without null checks because autoBuild refuses to build with any of
   * them null.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GroupIncrementalInput) {
      GroupIncrementalInput that = (GroupIncrementalInput) o;
      return this.inputId.equals(that.inputId())
          && this.groupId.equals(that.groupId())
          && this.eventType.equals(that.eventType());
    }
    return false;
  }

  /**
   * Starting from 1, multiplies by 1000003 and XORs in each field's hash in turn, with int
   * overflow wrapping silently; the first step gives 1000003 ^ inputId.hashCode(). Equal values
   * always give equal hashes, because the same fields feed both methods.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= groupId.hashCode();
    h$ *= 1000003;
    h$ ^= eventType.hashCode();
    return h$;
  }

  static final class Builder extends GroupIncrementalInput.Builder {
    private String inputId;
    private String groupId;
    private EventContext.EventType eventType;

    Builder() {
    }

    @Override
    GroupIncrementalInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }

    @Override
    public GroupIncrementalInput.Builder groupId(String groupId) {
      if (groupId == null) {
        throw new NullPointerException("Null groupId");
      }
      this.groupId = groupId;
      return this;
    }

    @Override
    public GroupIncrementalInput.Builder eventType(EventContext.EventType eventType) {
      if (eventType == null) {
        throw new NullPointerException("Null eventType");
      }
      this.eventType = eventType;
      return this;
    }

    /**
     * Public here, unlike the inputId setter. When both groupId and eventType were left unset, the
     * message reads "Missing required properties: groupId eventType".
     */
    @Override
    public GroupIncrementalInput autoBuild() {
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (groupId == null) {
        missing += " groupId";
      }
      if (eventType == null) {
        missing += " eventType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupIncrementalInput(
          inputId,
          groupId,
          eventType);
    }
  }

}
