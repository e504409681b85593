/*
 * Immutable value implementation of GroupInput that holds five strings, of which only description
 * may be null. Callers fill the nested Builder through its setters, which reject null for every
 * property except description. autoBuild then checks that inputId, groupId, name and collaborator
 * were all set before it calls the private constructor. equals and hashCode cover every property
 * and treat two null descriptions as equal, so instances can be used as map keys or set members.
 * equals accepts any GroupInput, not only this class, because it reads the other side through its
 * accessors.
 */
package com.ixsadex.connector.plugins.box.input;

import javax.annotation.Nullable;

final class AutoValue_GroupInput extends GroupInput {
  private final String inputId;
  private final String groupId;
  private final String name;
  private final String description;
  private final String collaborator;

  /**
   * Private, so instances come only from Builder.autoBuild, which has already rejected null in the
   * four required fields; description is stored as given and may be null.
   */
  private AutoValue_GroupInput(String inputId, String groupId, String name, @Nullable String description, String collaborator) {
    this.inputId = inputId;
    this.groupId = groupId;
    this.name = name;
    this.description = description;
    this.collaborator = collaborator;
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
  public String name() {
    return name;
  }

  @Override
  @Nullable
  public String description() {
    return description;
  }

  @Override
  public String collaborator() {
    return collaborator;
  }

  @Override
  public String toString() {
    return "GroupInput{inputId=" + inputId + ", groupId=" + groupId + ", name=" + name + ", description="
        + description + ", collaborator=" + collaborator + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches on the abstract type and reads the other object through its accessors, so any
    // GroupInput with the same five values is equal; description is the only field compared
    // null-safely because it is the only one allowed to be null.
    if (o instanceof GroupInput) {
      GroupInput that = (GroupInput) o;
      return inputId.equals(that.inputId()) && groupId.equals(that.groupId()) && name.equals(that.name())
          && (description == null ? that.description() == null : description.equals(that.description()))
          && collaborator.equals(that.collaborator());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by the odd constant 1000003 and xors in each field's hash, in declaration order,
    // so swapping fields changes the result; a null description adds 0, matching equals, and int
    // overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= groupId.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= description == null ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= collaborator.hashCode();
    return h$;
  }
  
  static final class Builder extends GroupInput.Builder {
    
    private String inputId;
    private String groupId;
    private String name;
    private String description;
    private String collaborator;
    Builder() {
    }
    
    /**
     * Package-private, unlike the other setters, so only code in this package can assign inputId.
     */
    GroupInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    
    public GroupInput.Builder groupId(String groupId) {
      if (groupId == null) {
        throw new NullPointerException("Null groupId");
      }
      this.groupId = groupId;
      return this;
    }
    
    /**
     * Lets a build step read groupId before autoBuild; it throws IllegalStateException instead of
     * returning null when groupId has not been set yet.
     */
    String groupId() {
      if (groupId == null) {
        throw new IllegalStateException("Property \"groupId\" has not been set");
      }
      return groupId;
    }
    
    public GroupInput.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    
    /**
     * No null check, because description is optional; passing null clears any earlier value.
     */
    public GroupInput.Builder description(String description) {
      this.description = description;
      return this;
    }
    
    public GroupInput.Builder collaborator(String collaborator) {
      if (collaborator == null) {
        throw new NullPointerException("Null collaborator");
      }
      this.collaborator = collaborator;
      return this;
    }
    
    GroupInput autoBuild() {
      // Collects the name of every unset required property so that one exception reports them all;
      // with only name and collaborator set, the message is "Missing required properties: inputId
      // groupId".
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.groupId == null) {
        missing += " groupId";
      }
      if (this.name == null) {
        missing += " name";
      }
      if (this.collaborator == null) {
        missing += " collaborator";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupInput(
          this.inputId,
          this.groupId,
          this.name,
          this.description,
          this.collaborator);
    }
  }

}
