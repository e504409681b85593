/*
 * Immutable value implementation of UserIncrementalInput that pairs an input id and a user id with
 * an event type. Each setter on the nested Builder rejects null, and autoBuild refuses to
 * construct an instance until all three properties are set. As a result no field is ever null, and
 * equals and hashCode dereference them directly.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connectors.components.events.EventContext;

final class AutoValue_UserIncrementalInput extends UserIncrementalInput {
  private final String inputId;
  private final String userId;
  private final EventContext.EventType eventType;

  private AutoValue_UserIncrementalInput(String inputId, String userId, EventContext.EventType eventType) {
    this.inputId = inputId;
    this.userId = userId;
    this.eventType = eventType;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String userId() {
    return userId;
  }

  @Override
  public EventContext.EventType eventType() {
    return eventType;
  }

  @Override
  public String toString() {
    return "UserIncrementalInput{inputId=" + inputId + ", userId=" + userId + ", eventType=" + eventType + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any UserIncrementalInput and compares it through its accessors, so equality depends
    // only on the three values and not on the concrete class.
    if (o instanceof UserIncrementalInput) {
      UserIncrementalInput that = (UserIncrementalInput) o;
      return inputId.equals(that.inputId()) && userId.equals(that.userId()) && eventType.equals(that.eventType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes inputId, userId and eventType in that order by multiplying by 1000003 and then xoring;
    // it uses exactly the fields that equals compares, which keeps hashing consistent with
    // equality.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= userId.hashCode();
    h$ *= 1000003;
    h$ ^= eventType.hashCode();
    return h$;
  }
  
  static final class Builder extends UserIncrementalInput.Builder {
    
    private String inputId;
    private String userId;
    private EventContext.EventType eventType;
    Builder() {
    }
    
    /**
     * Package-private, so only code in this package can assign inputId, while the userId and
     * eventType setters are public.
     */
    UserIncrementalInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    
    public UserIncrementalInput.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    
    public UserIncrementalInput.Builder eventType(EventContext.EventType eventType) {
      if (eventType == null) {
        throw new NullPointerException("Null eventType");
      }
      this.eventType = eventType;
      return this;
    }
    
    /**
     * Public here, unlike autoBuild in the sibling builders. It lists every missing property in
     * one message; with only userId set, it reports "Missing required properties: inputId
     * eventType".
     */
    public UserIncrementalInput autoBuild() {
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.userId == null) {
        missing += " userId";
      }
      if (this.eventType == null) {
        missing += " eventType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UserIncrementalInput(
          this.inputId,
          this.userId,
          this.eventType);
    }
  }

}
