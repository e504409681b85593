/*
 * Immutable holder for a group access-control input, with equals, hashCode and toString computed
 * from all five properties. The nested Builder collects the properties. Every setter except
 * description rejects null. autoBuild checks that inputId, groupId, name and collaborator are set
 * before it calls the private constructor. GroupInput.Builder.build reads groupId back through
 * this builder's getter to derive inputId, so groupId has to be set before build.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import javax.annotation.Nullable;

final class AutoValue_GroupInput extends GroupInput {

  private final String inputId;
  private final String groupId;
  private final String name;
  /**
   * Only property allowed to be null; equals and hashCode treat a null description as a distinct
   * value rather than failing.
   */
  private final @Nullable String description;
  private final String collaborator;

  private AutoValue_GroupInput(
      String inputId,
      String groupId,
      String name,
      @Nullable String description,
      String collaborator) {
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
  public @Nullable String description() {
    return description;
  }

  @Override
  public String collaborator() {
    return collaborator;
  }

  @Override
  public String toString() {
    return "GroupInput{"
        + "inputId=" + inputId + ", "
        + "groupId=" + groupId + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "collaborator=" + collaborator
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GroupInput) {
      GroupInput that = (GroupInput) o;
      // Compares through the other object's accessors, so any GroupInput whose five properties
      // match is equal. The other four fields are dereferenced directly, which relies on autoBuild
      // having rejected nulls for them.
      return this.inputId.equals(that.inputId())
          && this.groupId.equals(that.groupId())
          && this.name.equals(that.name())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.collaborator.equals(that.collaborator());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's hash.
    // A null description contributes 0, and int overflow simply wraps. The order of the steps
    // matters, so swapping two properties' values changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= groupId.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= collaborator.hashCode();
    return h$;
  }

  /**
   * Fields stay null until their setter runs; autoBuild treats null as not set.
   */
  static final class Builder extends GroupInput.Builder {
    private String inputId;
    private String groupId;
    private String name;
    private String description;
    private String collaborator;
    /**
     * Package-private, so code outside this package cannot choose inputId;
     * GroupInput.Builder.build fills it from groupId.
     */
    @Override
    GroupInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public GroupInput.Builder groupId(String groupId) {
      if (groupId == null) {
        throw new NullPointerException("Null groupId");
      }
      this.groupId = groupId;
      return this;
    }
    @Override
    String groupId() {
      if (groupId == null) {
        throw new IllegalStateException("Property \"groupId\" has not been set");
      }
      return groupId;
    }
    @Override
    public GroupInput.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public GroupInput.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public GroupInput.Builder collaborator(String collaborator) {
      if (collaborator == null) {
        throw new NullPointerException("Null collaborator");
      }
      this.collaborator = collaborator;
      return this;
    }
    @Override
    GroupInput autoBuild() {
      // Appends a space and the name of each unset required property. For example, if only name
      // and collaborator are missing, the message is "Missing required properties: name
      // collaborator".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (groupId == null) {
        missing += " groupId";
      }
      if (name == null) {
        missing += " name";
      }
      if (collaborator == null) {
        missing += " collaborator";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupInput(
          inputId,
          groupId,
          name,
          description,
          collaborator);
    }
  }

}
