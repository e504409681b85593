/*
 * Holds what is needed to request one page of a folder's listing: the folder, the user it is read
 * as, the inherited ACLs and an optional next marker. The nested Builder rejects null for required
 * values and hands out a lazily created ACL builder. autoBuild fills the ACL set (empty if none
 * was added), checks that inputId, userId, userPrincipal and folderId were set, and constructs the
 * immutable instance.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

final class AutoValue_FolderPageInput extends FolderPageInput {

  private final String inputId;
  /**
   * The only optional property; it is null when the builder was never given a marker.
   */
  private final String nextMarker;
  private final String userId;
  private final String userPrincipal;
  private final String folderId;
  /**
   * Never null on a built instance, because autoBuild substitutes an empty set when no ACL builder
   * was requested.
   */
  private final ImmutableSet<String> parentAcls;

  private AutoValue_FolderPageInput(
      String inputId,
      @Nullable String nextMarker,
      String userId,
      String userPrincipal,
      String folderId,
      ImmutableSet<String> parentAcls) {
    this.inputId = inputId;
    this.nextMarker = nextMarker;
    this.userId = userId;
    this.userPrincipal = userPrincipal;
    this.folderId = folderId;
    this.parentAcls = parentAcls;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Nullable
  @Override
  public String nextMarker() {
    return nextMarker;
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
  public String folderId() {
    return folderId;
  }

  @Override
  public ImmutableSet<String> parentAcls() {
    return parentAcls;
  }

  @Override
  public String toString() {
    return "FolderPageInput{"
        + "inputId=" + inputId + ", "
        + "nextMarker=" + nextMarker + ", "
        + "userId=" + userId + ", "
        + "userPrincipal=" + userPrincipal + ", "
        + "folderId=" + folderId + ", "
        + "parentAcls=" + parentAcls
        + "}";
  }

  static final class Builder extends FolderPageInput.Builder {
    private String inputId;
    private String nextMarker;
    private String userId;
    private String userPrincipal;
    private String folderId;
    private ImmutableSet.Builder<String> parentAclsBuilder$;
    private ImmutableSet<String> parentAcls;

    Builder() {
    }

    /**
     * Package-private, unlike the other setters, so only code in this package can set the input
     * id.
     */
    @Override
    FolderPageInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }

    @Override
    public FolderPageInput.Builder nextMarker(@Nullable String nextMarker) {
      this.nextMarker = nextMarker;
      return this;
    }

    @Override
    public FolderPageInput.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }

    @Override
    public FolderPageInput.Builder userPrincipal(String userPrincipal) {
      if (userPrincipal == null) {
        throw new NullPointerException("Null userPrincipal");
      }
      this.userPrincipal = userPrincipal;
      return this;
    }

    @Override
    public FolderPageInput.Builder folderId(String folderId) {
      if (folderId == null) {
        throw new NullPointerException("Null folderId");
      }
      this.folderId = folderId;
      return this;
    }

    /**
     * Throws IllegalStateException instead of returning null when folderId has not been set.
     */
    @Override
    String folderId() {
      if (folderId == null) {
        throw new IllegalStateException("Property \"folderId\" has not been set");
      }
      return folderId;
    }

    /**
     * Returns the same builder instance on every call; ACLs added to it become parentAcls at
     * autoBuild, with duplicates removed.
     */
    @Override
    ImmutableSet.Builder<String> parentAclsBuilder() {
      if (parentAclsBuilder$ == null) {
        parentAclsBuilder$ = ImmutableSet.builder();
      }
      return parentAclsBuilder$;
    }

    @Override
    FolderPageInput autoBuild() {
      if (parentAclsBuilder$ != null) {
        parentAcls = parentAclsBuilder$.build();
      } else if (parentAcls == null) {
        parentAcls = ImmutableSet.of();
      }
      // Collects every missing required name before failing, e.g. " userId userPrincipal" when
      // neither was set, so one exception reports them all.
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (userId == null) {
        missing += " userId";
      }
      if (userPrincipal == null) {
        missing += " userPrincipal";
      }
      if (folderId == null) {
        missing += " folderId";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FolderPageInput(
          inputId,
          nextMarker,
          userId,
          userPrincipal,
          folderId,
          parentAcls);
    }
  }

}
