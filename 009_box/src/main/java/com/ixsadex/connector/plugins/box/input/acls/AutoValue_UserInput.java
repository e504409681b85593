/*
 * Immutable holder for a user access-control input, with equals, hashCode and toString computed
 * from all seven properties. Every property is required and non-null. Each builder setter throws
 * NullPointerException on null, and autoBuild throws IllegalStateException listing the properties
 * that were never set. The inputId and collaborator setters are package-private;
 * UserInput.Builder.build fills them, deriving inputId from userId through the builder's getter.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import com.ixsadex.connector.plugins.box.response.User;

final class AutoValue_UserInput extends UserInput {

  private final String inputId;
  private final String userId;
  private final String principal;
  private final String name;
  /**
   * role and status are required like the other fields; equals calls role.equals and status.equals
   * directly, so they must never be null.
   */
  private final User.Role role;
  private final User.Status status;
  private final String collaborator;

  private AutoValue_UserInput(
      String inputId,
      String userId,
      String principal,
      String name,
      User.Role role,
      User.Status status,
      String collaborator) {
    this.inputId = inputId;
    this.userId = userId;
    this.principal = principal;
    this.name = name;
    this.role = role;
    this.status = status;
    this.collaborator = collaborator;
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
  public String principal() {
    return principal;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public User.Role role() {
    return role;
  }

  @Override
  public User.Status status() {
    return status;
  }

  @Override
  public String collaborator() {
    return collaborator;
  }

  @Override
  public String toString() {
    return "UserInput{"
        + "inputId=" + inputId + ", "
        + "userId=" + userId + ", "
        + "principal=" + principal + ", "
        + "name=" + name + ", "
        + "role=" + role + ", "
        + "status=" + status + ", "
        + "collaborator=" + collaborator
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserInput) {
      UserInput that = (UserInput) o;
      // Compares through the other object's accessors, so any UserInput with matching properties
      // is equal. No null handling is needed because autoBuild only builds an instance once every
      // field is set.
      return this.inputId.equals(that.inputId())
          && this.userId.equals(that.userId())
          && this.principal.equals(that.principal())
          && this.name.equals(that.name())
          && this.role.equals(that.role())
          && this.status.equals(that.status())
          && this.collaborator.equals(that.collaborator());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as the other value classes: start at 1, then for each of the seven properties in
    // declaration order multiply by 1000003 and XOR in its hash. int overflow wraps silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= userId.hashCode();
    h$ *= 1000003;
    h$ ^= principal.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= role.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= collaborator.hashCode();
    return h$;
  }

  /**
   * Holds partial state; a null field means the property is still unset.
   */
  static final class Builder extends UserInput.Builder {
    private String inputId;
    private String userId;
    private String principal;
    private String name;
    private User.Role role;
    private User.Status status;
    private String collaborator;
    @Override
    UserInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public UserInput.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    @Override
    String userId() {
      if (userId == null) {
        throw new IllegalStateException("Property \"userId\" has not been set");
      }
      return userId;
    }
    @Override
    public UserInput.Builder principal(String principal) {
      if (principal == null) {
        throw new NullPointerException("Null principal");
      }
      this.principal = principal;
      return this;
    }
    @Override
    public UserInput.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public UserInput.Builder role(User.Role role) {
      if (role == null) {
        throw new NullPointerException("Null role");
      }
      this.role = role;
      return this;
    }
    @Override
    public UserInput.Builder status(User.Status status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    @Override
    UserInput.Builder collaborator(String collaborator) {
      if (collaborator == null) {
        throw new NullPointerException("Null collaborator");
      }
      this.collaborator = collaborator;
      return this;
    }
    @Override
    UserInput autoBuild() {
      // Lists each unset required property with a leading space. For example, if build() runs with
      // only userId set, it first fills inputId and collaborator, so the message is "Missing
      // required properties: principal name role status".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (userId == null) {
        missing += " userId";
      }
      if (principal == null) {
        missing += " principal";
      }
      if (name == null) {
        missing += " name";
      }
      if (role == null) {
        missing += " role";
      }
      if (status == null) {
        missing += " status";
      }
      if (collaborator == null) {
        missing += " collaborator";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UserInput(
          inputId,
          userId,
          principal,
          name,
          role,
          status,
          collaborator);
    }
  }

}
