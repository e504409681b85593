/*
 * Immutable value implementation of UserInput with seven properties for one user: two ids,
 * principal, name, a User.Role, a User.Status and a collaborator string. Every setter on the
 * nested Builder null-checks its argument, and autoBuild lists all unset properties before
 * constructing, so every field of a built instance is non-null. equals and hashCode cover all
 * seven properties in the same order, and equality is defined against any UserInput through its
 * accessors.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connector.plugins.box.response.User;

final class AutoValue_UserInput extends UserInput {
  private final String inputId;
  private final String userId;
  private final String principal;
  private final String name;
  private final User.Role role;
  private final User.Status status;
  private final String collaborator;

  /**
   * Reachable only through Builder.autoBuild, which guarantees that none of the seven arguments is
   * null.
   */
  private AutoValue_UserInput(String inputId, String userId, String principal, String name, User.Role role, User.Status status, String collaborator) {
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
    return "UserInput{inputId=" + inputId + ", userId=" + userId + ", principal=" + principal + ", name=" + name
        + ", role=" + role + ", status=" + status + ", collaborator=" + collaborator + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // No field here is nullable, so each comparison calls equals directly; role and status are
    // compared with the equals of their own types.
    if (o instanceof UserInput) {
      UserInput that = (UserInput) o;
      return inputId.equals(that.inputId()) && userId.equals(that.userId()) && principal.equals(that.principal())
          && name.equals(that.name()) && role.equals(that.role()) && status.equals(that.status())
          && collaborator.equals(that.collaborator());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Seven rounds of multiplying by 1000003 and xoring in one field's hash, in constructor order;
    // int overflow just wraps.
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
  
  static final class Builder extends UserInput.Builder {
    
    private String inputId;
    private String userId;
    private String principal;
    private String name;
    private User.Role role;
    private User.Status status;
    private String collaborator;
    Builder() {
    }
    
    /**
     * The inputId and collaborator setters are package-private, so only code in this package can
     * set those two, while userId, principal, name, role and status have public setters.
     */
    UserInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    
    public UserInput.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    
    /**
     * Lets a build step read userId before autoBuild; it throws IllegalStateException instead of
     * returning null if userId was never set.
     */
    String userId() {
      if (userId == null) {
        throw new IllegalStateException("Property \"userId\" has not been set");
      }
      return userId;
    }
    
    public UserInput.Builder principal(String principal) {
      if (principal == null) {
        throw new NullPointerException("Null principal");
      }
      this.principal = principal;
      return this;
    }
    
    public UserInput.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    
    public UserInput.Builder role(User.Role role) {
      if (role == null) {
        throw new NullPointerException("Null role");
      }
      this.role = role;
      return this;
    }
    
    public UserInput.Builder status(User.Status status) {
      if (status == null) {
        throw new NullPointerException("Null status");
      }
      this.status = status;
      return this;
    }
    
    UserInput.Builder collaborator(String collaborator) {
      if (collaborator == null) {
        throw new NullPointerException("Null collaborator");
      }
      this.collaborator = collaborator;
      return this;
    }
    
    UserInput autoBuild() {
      // Checks all seven properties, so a builder with only userId and name set fails with
      // "Missing required properties: inputId principal role status collaborator".
      String missing = "";
      if (this.inputId == null) {
        missing += " inputId";
      }
      if (this.userId == null) {
        missing += " userId";
      }
      if (this.principal == null) {
        missing += " principal";
      }
      if (this.name == null) {
        missing += " name";
      }
      if (this.role == null) {
        missing += " role";
      }
      if (this.status == null) {
        missing += " status";
      }
      if (this.collaborator == null) {
        missing += " collaborator";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UserInput(
          this.inputId,
          this.userId,
          this.principal,
          this.name,
          this.role,
          this.status,
          this.collaborator);
    }
  }

}
