/*
 * Immutable FileIncrementalInput value carrying six string identifiers (input, parent, user, user
 * principal, item and file) plus an EventContext event type. It is built only through the nested
 * Builder. Each builder setter throws NullPointerException on null, and autoBuild throws
 * IllegalStateException listing every property left unset, so all seven fields of a built instance
 * are non-null. The builder also exposes a checked fileId getter, which lets code read the file id
 * before the object is built.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connectors.components.events.EventContext;

final class AutoValue_FileIncrementalInput extends FileIncrementalInput {
  private final String inputId;

  private final String parentId;

  private final String userId;

  private final String userPrincipal;

  private final String itemId;

  private final String fileId;

  private final EventContext.EventType eventType;

  /**
   * Private, so the only path in is Builder.autoBuild, which passes the seven values in
   * declaration order after verifying each one.
   */
  private AutoValue_FileIncrementalInput(
      String inputId,
      String parentId,
      String userId,
      String userPrincipal,
      String itemId,
      String fileId,
      EventContext.EventType eventType) {
    this.inputId = inputId;
    this.parentId = parentId;
    this.userId = userId;
    this.userPrincipal = userPrincipal;
    this.itemId = itemId;
    this.fileId = fileId;
    this.eventType = eventType;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String parentId() {
    return parentId;
  }

  @Override
  public String userId() {
    return userId;
  }

  @Override
  public String userPrincipal() {
    return userPrincipal;
  }

  @Override
  public String itemId() {
    return itemId;
  }

  @Override
  public String fileId() {
    return fileId;
  }

  @Override
  public EventContext.EventType eventType() {
    return eventType;
  }

  @Override
  public String toString() {
    // Every field is included. eventType is printed through the enum's own toString, for example
    // "eventType=" followed by the constant name.
    return "FileIncrementalInput{"
        + "inputId=" + inputId + ", "
        + "parentId=" + parentId + ", "
        + "userId=" + userId + ", "
        + "userPrincipal=" + userPrincipal + ", "
        + "itemId=" + itemId + ", "
        + "fileId=" + fileId + ", "
        + "eventType=" + eventType
        + "}";
  }

  /**
   * Fields stay null until their setter is called. autoBuild relies on that null state to detect
   * which properties are missing.
   */
  static final class Builder extends FileIncrementalInput.Builder {
    private String inputId;
    private String parentId;
    private String userId;
    private String userPrincipal;
    private String itemId;
    private String fileId;
    private EventContext.EventType eventType;
    Builder() {
    }
    @Override
    public FileIncrementalInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public FileIncrementalInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    @Override
    public FileIncrementalInput.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    @Override
    public FileIncrementalInput.Builder userPrincipal(String userPrincipal) {
      if (userPrincipal == null) {
        throw new NullPointerException("Null userPrincipal");
      }
      this.userPrincipal = userPrincipal;
      return this;
    }
    @Override
    FileIncrementalInput.Builder itemId(String itemId) {
      if (itemId == null) {
        throw new NullPointerException("Null itemId");
      }
      this.itemId = itemId;
      return this;
    }
    @Override
    public FileIncrementalInput.Builder fileId(String fileId) {
      if (fileId == null) {
        throw new NullPointerException("Null fileId");
      }
      this.fileId = fileId;
      return this;
    }
    @Override
    String fileId() {
      if (fileId == null) {
        throw new IllegalStateException("Property \"fileId\" has not been set");
      }
      return fileId;
    }
    @Override
    public FileIncrementalInput.Builder eventType(EventContext.EventType eventType) {
      if (eventType == null) {
        throw new NullPointerException("Null eventType");
      }
      this.eventType = eventType;
      return this;
    }
    @Override
    FileIncrementalInput autoBuild() {
      // Checks all seven properties in declaration order before deciding. For example, a builder
      // missing only userPrincipal and eventType fails with "Missing required properties:
      // userPrincipal eventType".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (parentId == null) {
        missing += " parentId";
      }
      if (userId == null) {
        missing += " userId";
      }
      if (userPrincipal == null) {
        missing += " userPrincipal";
      }
      if (itemId == null) {
        missing += " itemId";
      }
      if (fileId == null) {
        missing += " fileId";
      }
      if (eventType == null) {
        missing += " eventType";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FileIncrementalInput(
          inputId,
          parentId,
          userId,
          userPrincipal,
          itemId,
          fileId,
          eventType);
    }
  }

}
