/*
 * Holds a user's id, removal flag and optional principal name as an immutable value. The only way
 * in is the nested Builder, whose build() checks that id and removed were set before it calls the
 * private constructor. Equality and hashing use all three fields, and a null principal name equals
 * only another null.
 */
package com.ixsadex.fusion.connector.msgraph.client.users;

import javax.annotation.Nullable;

final class AutoValue_UserImpl extends UserImpl {

  private final String id;
  private final boolean removed;
  private final @Nullable String userPrincipalName;

  private AutoValue_UserImpl(
      String id,
      boolean removed,
      @Nullable String userPrincipalName) {
    this.id = id;
    this.removed = removed;
    this.userPrincipalName = userPrincipalName;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public boolean removed() {
    return removed;
  }

  @Nullable
  @Override
  public String userPrincipalName() {
    return userPrincipalName;
  }

  @Override
  public String toString() {
    return "UserImpl{"
        + "id=" + id + ", "
        + "removed=" + removed + ", "
        + "userPrincipalName=" + userPrincipalName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserImpl) {
      UserImpl that = (UserImpl) o;
      // Compares against any UserImpl through its accessors rather than its fields, so another
      // subclass with the same three values counts as equal.
      return this.id.equals(that.id())
          && this.removed == that.removed()
          && (this.userPrincipalName == null ? that.userPrincipalName() == null : this.userPrincipalName.equals(that.userPrincipalName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before XOR-ing in each field. removed adds 1231 for
    // true or 1237 for false, the same values Boolean.hashCode gives, and a null name adds 0.
    int h = 1;
    h *= 1000003;
    h ^= id.hashCode();
    h *= 1000003;
    h ^= removed ? 1231 : 1237;
    h *= 1000003;
    h ^= (userPrincipalName == null) ? 0 : userPrincipalName.hashCode();
    return h;
  }

  static final class Builder extends UserImpl.Builder {
    private String id;
    /**
     * Boxed so that null means "never set", which build() can detect; a primitive would silently
     * default to false.
     */
    private Boolean removed;
    private String userPrincipalName;

    Builder() {
    }

    @Override
    public UserImpl.Builder id(String id) {
      // id is rejected as soon as it is set, while userPrincipalName accepts null.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }

    @Override
    public UserImpl.Builder removed(boolean removed) {
      this.removed = removed;
      return this;
    }

    @Override
    public UserImpl.Builder userPrincipalName(String userPrincipalName) {
      this.userPrincipalName = userPrincipalName;
      return this;
    }

    @Override
    public UserImpl build() {
      // Every missing name is gathered before throwing; with neither id nor removed set, the
      // message reads "Missing required properties: id removed".
      String missing = "";
      if (id == null) {
        missing += " id";
      }
      if (removed == null) {
        missing += " removed";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UserImpl(
          this.id,
          this.removed,
          this.userPrincipalName);
    }
  }

}
