/*
 * Immutable value holding a group member's id, display name and user principal name, with a
 * builder that insists on id and lets the other two be null. Equality and hashing cover all three
 * fields and treat two nulls as equal, so members built from the same values match in sets and as
 * map keys. equals accepts any GroupMemberImpl and reads the other side through its accessors.
 */
package com.ixsadex.fusion.connector.msgraph.client.groupmembers;

import javax.annotation.Nullable;

final class AutoValue_GroupMemberImpl extends GroupMemberImpl {

  private final String id;

  private final String displayName;

  private final String userPrincipalName;

  /**
   * Private, so instances come only from Builder.build, which has already ensured that id is
   * non-null.
   */
  private AutoValue_GroupMemberImpl(
      String id,
      @Nullable String displayName,
      @Nullable String userPrincipalName) {
    this.id = id;
    this.displayName = displayName;
    this.userPrincipalName = userPrincipalName;
  }

  @Override
  public String id() {
    return id;
  }

  @Nullable
  @Override
  public String displayName() {
    return displayName;
  }

  @Nullable
  @Override
  public String userPrincipalName() {
    return userPrincipalName;
  }

  @Override
  public String toString() {
    return "GroupMemberImpl{"
        + "id=" + id + ", "
        + "displayName=" + displayName + ", "
        + "userPrincipalName=" + userPrincipalName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GroupMemberImpl) {
      GroupMemberImpl that = (GroupMemberImpl) o;
      // id is compared directly because the builder guarantees it is non-null; each nullable field
      // matches when both sides are null or equal.
      return this.id.equals(that.id())
          && (this.displayName == null ? that.displayName() == null : this.displayName.equals(that.displayName()))
          && (this.userPrincipalName == null ? that.userPrincipalName() == null : this.userPrincipalName.equals(that.userPrincipalName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running value by 1000003 and XOR-ing in the
    // field's hash, with null adding 0. Field order matters, so swapping the displayName and
    // userPrincipalName values changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= (displayName == null) ? 0 : displayName.hashCode();
    h$ *= 1000003;
    h$ ^= (userPrincipalName == null) ? 0 : userPrincipalName.hashCode();
    return h$;
  }

  static final class Builder extends GroupMemberImpl.Builder {
    private String id;
    private String displayName;
    private String userPrincipalName;
    @Override
    public GroupMemberImpl.Builder id(String id) {
      // Null is rejected when set, so build only has to detect an id that was never set.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public GroupMemberImpl.Builder displayName(String displayName) {
      this.displayName = displayName;
      return this;
    }
    @Override
    public GroupMemberImpl.Builder userPrincipalName(String userPrincipalName) {
      this.userPrincipalName = userPrincipalName;
      return this;
    }
    @Override
    public GroupMemberImpl build() {
      // Collects the names of unset required properties so that one exception lists them all; with
      // id unset the message reads "Missing required properties: id".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupMemberImpl(
          this.id,
          this.displayName,
          this.userPrincipalName);
    }
  }

}
