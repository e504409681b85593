/*
 * Holds one folder's properties as an immutable value whose accessors return exactly what was
 * stored at construction. Values enter through the nested Builder. Required setters reject null at
 * once, while optional ones accept it. autoBuild then turns the collected ACL builder into a set,
 * checks that every required property was given, and calls the private constructor. Six properties
 * are required (inputId, parentId, hasCollaborations, userId, userPrincipal, folderId); the rest
 * may stay null. A few builder getters let values be read back before autoBuild, and toString
 * lists every field in declaration order.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.connector.plugins.box.response.PathCollection;
import com.ixsadex.connector.plugins.box.response.Permissions;
import com.ixsadex.connector.plugins.box.response.SharedLink;
import com.ixsadex.connector.plugins.box.response.User;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Concrete subclass of FolderInput whose fields are final with no setters, so an instance never
 * changes after autoBuild returns it. The ancestors set and the response objects it points to are
 * held by reference, not copied.
 */
final class AutoValue_FolderInput extends FolderInput {

  private final String inputId;
  private final String parentId;
  private final Boolean hasCollaborations;
  /**
   * Never null on a built instance: autoBuild fills it from the builder's ACL builder or, if that
   * was never requested, with an empty ImmutableSet.
   */
  private final ImmutableSet<String> parentAcls;
  /**
   * Kept as the very Set passed to Builder.ancestors, so the instance sees any later change a
   * caller makes to that set; null is allowed.
   */
  private final Set<String> ancestors;
  private final String type;
  private final String status;
  private final String relativePath;
  private final PathCollection pathCollection;
  /**
   * createdAt and modifiedAt are boxed Longs so that an unset time can stay null instead of
   * defaulting to zero.
   */
  private final Long createdAt;
  private final Long modifiedAt;
  private final Permissions permissions;
  private final Boolean canDownload;
  private final Boolean canUpload;
  private final Boolean canRename;
  private final Boolean canDelete;
  private final Boolean canShare;
  private final Boolean canInviteCollaborator;
  private final Boolean canSetShareAccess;
  /**
   * owner is a whole User object, while ownerId, ownerLogin, ownerName and ownerRole are stored
   * separately. The builder sets each one independently, and nothing here keeps them consistent
   * with owner.
   */
  private final User owner;
  private final String ownerId;
  private final String ownerLogin;
  private final String ownerName;
  private final String ownerRole;
  private final User createdBy;
  private final User modifiedBy;
  private final SharedLink sharedLink;
  private final String boxURL;
  private final String downloadURL;
  private final String vanityURL;
  private final String userId;
  private final String userPrincipal;
  private final String folderId;
  private final String folderName;

  /**
   * Private, so instances come only from Builder.autoBuild, which has already checked the required
   * arguments. No check is repeated here, and nullable parameters go straight into the fields.
   */
  private AutoValue_FolderInput(
      String inputId,
      String parentId,
      Boolean hasCollaborations,
      ImmutableSet<String> parentAcls,
      @Nullable Set<String> ancestors,
      @Nullable String type,
      @Nullable String status,
      @Nullable String relativePath,
      @Nullable PathCollection pathCollection,
      @Nullable Long createdAt,
      @Nullable Long modifiedAt,
      @Nullable Permissions permissions,
      @Nullable Boolean canDownload,
      @Nullable Boolean canUpload,
      @Nullable Boolean canRename,
      @Nullable Boolean canDelete,
      @Nullable Boolean canShare,
      @Nullable Boolean canInviteCollaborator,
      @Nullable Boolean canSetShareAccess,
      @Nullable User owner,
      @Nullable String ownerId,
      @Nullable String ownerLogin,
      @Nullable String ownerName,
      @Nullable String ownerRole,
      @Nullable User createdBy,
      @Nullable User modifiedBy,
      @Nullable SharedLink sharedLink,
      @Nullable String boxURL,
      @Nullable String downloadURL,
      @Nullable String vanityURL,
      String userId,
      String userPrincipal,
      String folderId,
      @Nullable String folderName) {
    this.inputId = inputId;
    this.parentId = parentId;
    this.hasCollaborations = hasCollaborations;
    this.parentAcls = parentAcls;
    this.ancestors = ancestors;
    this.type = type;
    this.status = status;
    this.relativePath = relativePath;
    this.pathCollection = pathCollection;
    this.createdAt = createdAt;
    this.modifiedAt = modifiedAt;
    this.permissions = permissions;
    this.canDownload = canDownload;
    this.canUpload = canUpload;
    this.canRename = canRename;
    this.canDelete = canDelete;
    this.canShare = canShare;
    this.canInviteCollaborator = canInviteCollaborator;
    this.canSetShareAccess = canSetShareAccess;
    this.owner = owner;
    this.ownerId = ownerId;
    this.ownerLogin = ownerLogin;
    this.ownerName = ownerName;
    this.ownerRole = ownerRole;
    this.createdBy = createdBy;
    this.modifiedBy = modifiedBy;
    this.sharedLink = sharedLink;
    this.boxURL = boxURL;
    this.downloadURL = downloadURL;
    this.vanityURL = vanityURL;
    this.userId = userId;
    this.userPrincipal = userPrincipal;
    this.folderId = folderId;
    this.folderName = folderName;
  }

  /**
   * The inputId, parentId, hasCollaborations, parentAcls, userId, userPrincipal and folderId
   * accessors never return null on an instance from autoBuild; every accessor marked Nullable may.
   */
  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String parentId() {
    return parentId;
  }

  @Override
  public Boolean hasCollaborations() {
    return hasCollaborations;
  }

  @Override
  public ImmutableSet<String> parentAcls() {
    return parentAcls;
  }

  /**
   * Returns the same Set object that was given to the builder, or null when ancestors was never
   * set.
   */
  @Nullable
  @Override
  public Set<String> ancestors() {
    return ancestors;
  }

  @Nullable
  @Override
  public String type() {
    return type;
  }

  @Nullable
  @Override
  public String status() {
    return status;
  }

  @Nullable
  @Override
  public String relativePath() {
    return relativePath;
  }

  @Nullable
  @Override
  public PathCollection pathCollection() {
    return pathCollection;
  }

  @Nullable
  @Override
  public Long createdAt() {
    return createdAt;
  }

  @Nullable
  @Override
  public Long modifiedAt() {
    return modifiedAt;
  }

  @Nullable
  @Override
  public Permissions permissions() {
    return permissions;
  }

  @Nullable
  @Override
  public Boolean canDownload() {
    return canDownload;
  }

  @Nullable
  @Override
  public Boolean canUpload() {
    return canUpload;
  }

  @Nullable
  @Override
  public Boolean canRename() {
    return canRename;
  }

  @Nullable
  @Override
  public Boolean canDelete() {
    return canDelete;
  }

  @Nullable
  @Override
  public Boolean canShare() {
    return canShare;
  }

  @Nullable
  @Override
  public Boolean canInviteCollaborator() {
    return canInviteCollaborator;
  }

  @Nullable
  @Override
  public Boolean canSetShareAccess() {
    return canSetShareAccess;
  }

  @Nullable
  @Override
  public User owner() {
    return owner;
  }

  @Nullable
  @Override
  public String ownerId() {
    return ownerId;
  }

  @Nullable
  @Override
  public String ownerLogin() {
    return ownerLogin;
  }

  @Nullable
  @Override
  public String ownerName() {
    return ownerName;
  }

  @Nullable
  @Override
  public String ownerRole() {
    return ownerRole;
  }

  @Nullable
  @Override
  public User createdBy() {
    return createdBy;
  }

  @Nullable
  @Override
  public User modifiedBy() {
    return modifiedBy;
  }

  @Nullable
  @Override
  public SharedLink sharedLink() {
    return sharedLink;
  }

  @Nullable
  @Override
  public String boxURL() {
    return boxURL;
  }

  @Nullable
  @Override
  public String downloadURL() {
    return downloadURL;
  }

  @Nullable
  @Override
  public String vanityURL() {
    return vanityURL;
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

  @Nullable
  @Override
  public String folderName() {
    return folderName;
  }

  /**
   * Builds the text by string concatenation, so null fields appear as the word null and nested
   * objects use their own toString. The order matches the field order, e.g.
   * FolderInput{inputId=i1, parentId=p1, ...}.
   */
  @Override
  public String toString() {
    return "FolderInput{"
        + "inputId=" + inputId + ", "
        + "parentId=" + parentId + ", "
        + "hasCollaborations=" + hasCollaborations + ", "
        + "parentAcls=" + parentAcls + ", "
        + "ancestors=" + ancestors + ", "
        + "type=" + type + ", "
        + "status=" + status + ", "
        + "relativePath=" + relativePath + ", "
        + "pathCollection=" + pathCollection + ", "
        + "createdAt=" + createdAt + ", "
        + "modifiedAt=" + modifiedAt + ", "
        + "permissions=" + permissions + ", "
        + "canDownload=" + canDownload + ", "
        + "canUpload=" + canUpload + ", "
        + "canRename=" + canRename + ", "
        + "canDelete=" + canDelete + ", "
        + "canShare=" + canShare + ", "
        + "canInviteCollaborator=" + canInviteCollaborator + ", "
        + "canSetShareAccess=" + canSetShareAccess + ", "
        + "owner=" + owner + ", "
        + "ownerId=" + ownerId + ", "
        + "ownerLogin=" + ownerLogin + ", "
        + "ownerName=" + ownerName + ", "
        + "ownerRole=" + ownerRole + ", "
        + "createdBy=" + createdBy + ", "
        + "modifiedBy=" + modifiedBy + ", "
        + "sharedLink=" + sharedLink + ", "
        + "boxURL=" + boxURL + ", "
        + "downloadURL=" + downloadURL + ", "
        + "vanityURL=" + vanityURL + ", "
        + "userId=" + userId + ", "
        + "userPrincipal=" + userPrincipal + ", "
        + "folderId=" + folderId + ", "
        + "folderName=" + folderName
        + "}";
  }

  /**
   * Mutable collector for the properties, ended by autoBuild. Each setter returns this so calls
   * can be chained. A setter may be called more than once, and the last value wins.
   */
  static final class Builder extends FolderInput.Builder {
    private String inputId;
    private String parentId;
    private Boolean hasCollaborations;
    /**
     * Created lazily by parentAclsBuilder; while it stays null, autoBuild uses an empty set.
     */
    private ImmutableSet.Builder<String> parentAclsBuilder$;
    /**
     * Only autoBuild writes this field; it holds the set handed to the built instance.
     */
    private ImmutableSet<String> parentAcls;
    private Set<String> ancestors;
    private String type;
    private String status;
    private String relativePath;
    private PathCollection pathCollection;
    private Long createdAt;
    private Long modifiedAt;
    private Permissions permissions;
    private Boolean canDownload;
    private Boolean canUpload;
    private Boolean canRename;
    private Boolean canDelete;
    private Boolean canShare;
    private Boolean canInviteCollaborator;
    private Boolean canSetShareAccess;
    private User owner;
    private String ownerId;
    private String ownerLogin;
    private String ownerName;
    private String ownerRole;
    private User createdBy;
    private User modifiedBy;
    private SharedLink sharedLink;
    private String boxURL;
    private String downloadURL;
    private String vanityURL;
    private String userId;
    private String userPrincipal;
    private String folderId;
    private String folderName;

    /**
     * Package-private no-argument constructor, so every field starts out null.
     */
    Builder() {
    }

    /**
     * Required property: a null argument fails right here with a NullPointerException naming the
     * property, rather than later in autoBuild.
     */
    @Override
    public FolderInput.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }

    /**
     * Package-private read-back for use before autoBuild. Unlike the nullable getters, it throws
     * IllegalStateException when inputId has not been set, so an unset id can't be mistaken for a
     * value.
     */
    @Override
    String inputId() {
      if (inputId == null) {
        throw new IllegalStateException("Property \"inputId\" has not been set");
      }
      return inputId;
    }

    @Override
    public FolderInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }

    @Override
    public FolderInput.Builder hasCollaborations(Boolean hasCollaborations) {
      if (hasCollaborations == null) {
        throw new NullPointerException("Null hasCollaborations");
      }
      this.hasCollaborations = hasCollaborations;
      return this;
    }

    /**
     * Returns the same ImmutableSet.Builder on every call, creating it on the first, so callers
     * add ACLs to it directly. Duplicates collapse when autoBuild builds it, e.g. adding "a", "b",
     * "a" gives a set of two entries, "a" then "b".
     */
    @Override
    public ImmutableSet.Builder<String> parentAclsBuilder() {
      if (parentAclsBuilder$ == null) {
        parentAclsBuilder$ = ImmutableSet.builder();
      }
      return parentAclsBuilder$;
    }

    /**
     * Optional setters such as this one accept null, which clears any earlier value.
     */
    @Override
    public FolderInput.Builder ancestors(@Nullable Set<String> ancestors) {
      this.ancestors = ancestors;
      return this;
    }

    @Override
    public FolderInput.Builder type(@Nullable String type) {
      this.type = type;
      return this;
    }

    @Override
    public FolderInput.Builder status(@Nullable String status) {
      this.status = status;
      return this;
    }

    @Override
    public FolderInput.Builder relativePath(@Nullable String relativePath) {
      this.relativePath = relativePath;
      return this;
    }

    @Override
    public FolderInput.Builder pathCollection(@Nullable PathCollection pathCollection) {
      this.pathCollection = pathCollection;
      return this;
    }

    /**
     * Read-back for an optional property returns null when unset instead of throwing, so a caller
     * must handle null.
     */
    @Nullable
    @Override
    public PathCollection pathCollection() {
      return pathCollection;
    }

    @Override
    public FolderInput.Builder createdAt(@Nullable Long createdAt) {
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public FolderInput.Builder modifiedAt(@Nullable Long modifiedAt) {
      this.modifiedAt = modifiedAt;
      return this;
    }

    @Override
    public FolderInput.Builder permissions(@Nullable Permissions permissions) {
      this.permissions = permissions;
      return this;
    }

    @Nullable
    @Override
    public Permissions permissions() {
      return permissions;
    }

    @Override
    public FolderInput.Builder canDownload(@Nullable Boolean canDownload) {
      this.canDownload = canDownload;
      return this;
    }

    @Override
    public FolderInput.Builder canUpload(@Nullable Boolean canUpload) {
      this.canUpload = canUpload;
      return this;
    }

    @Override
    public FolderInput.Builder canRename(@Nullable Boolean canRename) {
      this.canRename = canRename;
      return this;
    }

    @Override
    public FolderInput.Builder canDelete(@Nullable Boolean canDelete) {
      this.canDelete = canDelete;
      return this;
    }

    @Override
    public FolderInput.Builder canShare(@Nullable Boolean canShare) {
      this.canShare = canShare;
      return this;
    }

    @Override
    public FolderInput.Builder canInviteCollaborator(@Nullable Boolean canInviteCollaborator) {
      this.canInviteCollaborator = canInviteCollaborator;
      return this;
    }

    @Override
    public FolderInput.Builder canSetShareAccess(@Nullable Boolean canSetShareAccess) {
      this.canSetShareAccess = canSetShareAccess;
      return this;
    }

    @Override
    public FolderInput.Builder owner(@Nullable User owner) {
      this.owner = owner;
      return this;
    }

    @Nullable
    @Override
    public User owner() {
      return owner;
    }

    @Override
    public FolderInput.Builder ownerId(@Nullable String ownerId) {
      this.ownerId = ownerId;
      return this;
    }

    @Override
    public FolderInput.Builder ownerLogin(@Nullable String ownerLogin) {
      this.ownerLogin = ownerLogin;
      return this;
    }

    @Override
    public FolderInput.Builder ownerName(@Nullable String ownerName) {
      this.ownerName = ownerName;
      return this;
    }

    @Override
    public FolderInput.Builder ownerRole(@Nullable String ownerRole) {
      this.ownerRole = ownerRole;
      return this;
    }

    @Override
    public FolderInput.Builder createdBy(@Nullable User createdBy) {
      this.createdBy = createdBy;
      return this;
    }

    @Override
    public FolderInput.Builder modifiedBy(@Nullable User modifiedBy) {
      this.modifiedBy = modifiedBy;
      return this;
    }

    @Override
    public FolderInput.Builder sharedLink(@Nullable SharedLink sharedLink) {
      this.sharedLink = sharedLink;
      return this;
    }

    @Nullable
    @Override
    public SharedLink sharedLink() {
      return sharedLink;
    }

    @Override
    public FolderInput.Builder boxURL(@Nullable String boxURL) {
      this.boxURL = boxURL;
      return this;
    }

    @Override
    public FolderInput.Builder downloadURL(@Nullable String downloadURL) {
      this.downloadURL = downloadURL;
      return this;
    }

    @Override
    public FolderInput.Builder vanityURL(@Nullable String vanityURL) {
      this.vanityURL = vanityURL;
      return this;
    }

    /**
     * userId, userPrincipal and folderId follow the same null-rejecting pattern as inputId.
     */
    @Override
    public FolderInput.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }

    @Override
    public FolderInput.Builder userPrincipal(String userPrincipal) {
      if (userPrincipal == null) {
        throw new NullPointerException("Null userPrincipal");
      }
      this.userPrincipal = userPrincipal;
      return this;
    }

    @Override
    public FolderInput.Builder folderId(String folderId) {
      if (folderId == null) {
        throw new NullPointerException("Null folderId");
      }
      this.folderId = folderId;
      return this;
    }

    /**
     * Throws IllegalStateException if folderId has not been set yet, matching the inputId
     * read-back.
     */
    @Override
    String folderId() {
      if (folderId == null) {
        throw new IllegalStateException("Property \"folderId\" has not been set");
      }
      return folderId;
    }

    @Override
    public FolderInput.Builder folderName(@Nullable String folderName) {
      this.folderName = folderName;
      return this;
    }

    /**
     * Returns null both when folderName was never set and when it was set to null; the two cases
     * can't be told apart here.
     */
    @Nullable
    @Override
    String folderName() {
      return folderName;
    }

    /**
     * Fills parentAcls first, then collects the names of every unset required property and fails
     * once with all of them. Only after that does it construct the value.
     */
    @Override
    FolderInput autoBuild() {
      // A requested ACL builder wins; otherwise an empty set is used so the built instance never
      // holds null here. Calling build on an ImmutableSet.Builder leaves it usable, so a second
      // autoBuild sees the same ACLs again.
      if (parentAclsBuilder$ != null) {
        parentAcls = parentAclsBuilder$.build();
      } else if (parentAcls == null) {
        parentAcls = ImmutableSet.of();
      }
      // Each missing name is appended with a leading space; with inputId and folderId unset, the
      // message becomes "Missing required properties: inputId folderId".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (parentId == null) {
        missing += " parentId";
      }
      if (hasCollaborations == null) {
        missing += " hasCollaborations";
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
      // Optional properties are not checked, so a folder with only the six required values set
      // still builds.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments are passed in the constructor's parameter order. Adding a property means adding
      // it at the same position here, in the constructor, in the fields and in toString.
      return new AutoValue_FolderInput(
          inputId,
          parentId,
          hasCollaborations,
          parentAcls,
          ancestors,
          type,
          status,
          relativePath,
          pathCollection,
          createdAt,
          modifiedAt,
          permissions,
          canDownload,
          canUpload,
          canRename,
          canDelete,
          canShare,
          canInviteCollaborator,
          canSetShareAccess,
          owner,
          ownerId,
          ownerLogin,
          ownerName,
          ownerRole,
          createdBy,
          modifiedBy,
          sharedLink,
          boxURL,
          downloadURL,
          vanityURL,
          userId,
          userPrincipal,
          folderId,
          folderName);
    }
  }

}
