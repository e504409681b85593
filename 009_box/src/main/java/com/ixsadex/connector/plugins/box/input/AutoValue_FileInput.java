/*
 * Holds one file's metadata as an immutable value. The nested Builder collects properties through
 * chained setters, and autoBuild checks the required ones and passes every collected value to the
 * private constructor, which is the only place the final fields are written. Required text and
 * flag properties are rejected as soon as they are set to null. The builder tracks size as a boxed
 * Long so that an unset size can be told apart from zero. Accessors return the stored references
 * unchanged. A caller must set every required property before autoBuild, or it throws
 * IllegalStateException naming each missing one.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ixsadex.connector.plugins.box.response.PathCollection;
import com.ixsadex.connector.plugins.box.response.Permissions;
import com.ixsadex.connector.plugins.box.response.SharedLink;
import com.ixsadex.connector.plugins.box.response.User;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Supplies FileInput's abstract accessors from final fields. The constructor is private, so
 * instances come only from the nested Builder's autoBuild.
 */
final class AutoValue_FileInput extends FileInput {

    /**
     * inputId, parentId, hasCollaborations, userId, userPrincipal, fileId, fileName and
     * fileExtension are never null in a built instance, because autoBuild refuses to construct one
     * while any of them is unset.
     */
    private final String inputId;
    private final String parentId;
    private final Boolean hasCollaborations;
    /**
     * Never null after building: autoBuild uses the set-builder contents if that builder was
     * requested, and an empty set otherwise.
     */
    private final ImmutableSet<String> parentAcls;
    /**
     * Holds the very Set reference the caller passed to the builder, not a copy, so later changes
     * the caller makes to that set show through ancestors().
     */
    private final Set<String> ancestors;
    private final String type;
    private final String status;
    private final String relativePath;
    private final PathCollection pathCollection;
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
    private final String fileId;
    private final String fileName;
    private final String fileExtension;
    /**
     * Primitive here, while the builder keeps a boxed Long so that it can detect a size that was
     * never set.
     */
    private final long size;
    private final String description;
    private final Long contentCreatedAt;
    private final Long contentModifiedAt;
    /**
     * Null when tags were never set or were set to null, and otherwise an immutable snapshot taken
     * when the setter ran.
     */
    private final ImmutableList<String> tags;

    /**
     * Assigns without checks, because autoBuild has already verified the required arguments and
     * resolved parentAcls to a built or empty set before calling.
     */
    private AutoValue_FileInput(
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
            String fileId,
            String fileName,
            String fileExtension,
            long size,
            @Nullable String description,
            @Nullable Long contentCreatedAt,
            @Nullable Long contentModifiedAt,
            @Nullable ImmutableList<String> tags) {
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
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        this.size = size;
        this.description = description;
        this.contentCreatedAt = contentCreatedAt;
        this.contentModifiedAt = contentModifiedAt;
        this.tags = tags;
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
    public Boolean hasCollaborations() {
        return hasCollaborations;
    }

    @Override
    public ImmutableSet<String> parentAcls() {
        // Returns the same immutable set on every call, empty if no ACL entries were added through
        // parentAclsBuilder.
        return parentAcls;
    }

    @Nullable
    @Override
    public Set<String> ancestors() {
        // May return null, and because the set is stored uncopied it can differ between calls if
        // the caller still mutates it.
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
    public String fileId() {
        return fileId;
    }

    @Override
    public String fileName() {
        return fileName;
    }

    @Override
    public String fileExtension() {
        return fileExtension;
    }

    @Override
    public long size() {
        // Always has a value, because autoBuild fails when size was never set; a size of 0 is a
        // legitimate set value.
        return size;
    }

    @Nullable
    @Override
    public String description() {
        return description;
    }

    @Nullable
    @Override
    public Long contentCreatedAt() {
        return contentCreatedAt;
    }

    @Nullable
    @Override
    public Long contentModifiedAt() {
        return contentModifiedAt;
    }

    @Nullable
    @Override
    public ImmutableList<String> tags() {
        // Callers must handle null separately from an empty list: tags(emptyList) gives an empty
        // list, while an unset property gives null.
        return tags;
    }

    @Override
    public String toString() {
        // Concatenates every property in field order. Null values appear as the text null, and
        // nested objects such as owner or permissions print through their own toString.
        return "FileInput{"
                + "inputId=" + inputId
                + ", parentId=" + parentId
                + ", hasCollaborations=" + hasCollaborations
                + ", parentAcls=" + parentAcls
                + ", ancestors=" + ancestors
                + ", type=" + type
                + ", status=" + status
                + ", relativePath=" + relativePath
                + ", pathCollection=" + pathCollection
                + ", createdAt=" + createdAt
                + ", modifiedAt=" + modifiedAt
                + ", permissions=" + permissions
                + ", canDownload=" + canDownload
                + ", canUpload=" + canUpload
                + ", canRename=" + canRename
                + ", canDelete=" + canDelete
                + ", canShare=" + canShare
                + ", canInviteCollaborator=" + canInviteCollaborator
                + ", canSetShareAccess=" + canSetShareAccess
                + ", owner=" + owner
                + ", ownerId=" + ownerId
                + ", ownerLogin=" + ownerLogin
                + ", ownerName=" + ownerName
                + ", ownerRole=" + ownerRole
                + ", createdBy=" + createdBy
                + ", modifiedBy=" + modifiedBy
                + ", sharedLink=" + sharedLink
                + ", boxURL=" + boxURL
                + ", downloadURL=" + downloadURL
                + ", vanityURL=" + vanityURL
                + ", userId=" + userId
                + ", userPrincipal=" + userPrincipal
                + ", fileId=" + fileId
                + ", fileName=" + fileName
                + ", fileExtension=" + fileExtension
                + ", size=" + size
                + ", description=" + description
                + ", contentCreatedAt=" + contentCreatedAt
                + ", contentModifiedAt=" + contentModifiedAt
                + ", tags=" + tags
                + "}";
    }

    /**
     * Mutable collector for one FileInput. Each setter returns this for chaining, and a repeated
     * call to the same setter overwrites the earlier value. Fields are checked for completeness
     * only in autoBuild.
     */
    static final class Builder extends FileInput.Builder {
        private String inputId;
        private String parentId;
        private Boolean hasCollaborations;
        /**
         * Created lazily on the first parentAclsBuilder() call. Once it exists, its contents
         * replace parentAcls when autoBuild runs.
         */
        private ImmutableSet.Builder<String> parentAclsBuilder$;
        /**
         * The builder offers no setter for this field; it is filled only inside autoBuild, from
         * the set builder or as an empty set.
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
        private String fileId;
        private String fileName;
        private String fileExtension;
        /**
         * Boxed so that null can mean never set; size(long) autoboxes, so any value including 0
         * counts as set.
         */
        private Long size;
        private String description;
        private Long contentCreatedAt;
        private Long contentModifiedAt;
        private ImmutableList<String> tags;

        @Override
        public FileInput.Builder inputId(String inputId) {
            // Required properties fail here, at the setter, with NullPointerException, rather than
            // being reported later as missing by autoBuild.
            if (inputId == null) {
                throw new NullPointerException("Null inputId");
            }
            this.inputId = inputId;
            return this;
        }

        @Override
        public FileInput.Builder parentId(String parentId) {
            if (parentId == null) {
                throw new NullPointerException("Null parentId");
            }
            this.parentId = parentId;
            return this;
        }

        @Override
        public FileInput.Builder hasCollaborations(Boolean hasCollaborations) {
            if (hasCollaborations == null) {
                throw new NullPointerException("Null hasCollaborations");
            }
            this.hasCollaborations = hasCollaborations;
            return this;
        }

        @Override
        public ImmutableSet.Builder<String> parentAclsBuilder() {
            // Returns the same builder instance on every call, so elements added across several
            // calls accumulate. Because the result is an ImmutableSet, duplicates collapse: adding
            // a, a, b builds {a, b}.
            if (parentAclsBuilder$ == null) {
                parentAclsBuilder$ = ImmutableSet.builder();
            }
            return parentAclsBuilder$;
        }

        @Override
        public FileInput.Builder ancestors(Set<String> ancestors) {
            // Optional properties have no null check; passing null clears any earlier value.
            this.ancestors = ancestors;
            return this;
        }

        @Override
        public FileInput.Builder type(String type) {
            this.type = type;
            return this;
        }

        @Override
        public FileInput.Builder status(String status) {
            this.status = status;
            return this;
        }

        @Override
        public FileInput.Builder relativePath(String relativePath) {
            this.relativePath = relativePath;
            return this;
        }

        @Override
        public FileInput.Builder pathCollection(PathCollection pathCollection) {
            this.pathCollection = pathCollection;
            return this;
        }

        @Nullable
        @Override
        public PathCollection pathCollection() {
            // Returns null if pathCollection is unset, unlike the fileId() and fileName() builder
            // getters, which throw.
            return pathCollection;
        }

        @Override
        public FileInput.Builder createdAt(Long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        @Override
        public FileInput.Builder modifiedAt(Long modifiedAt) {
            this.modifiedAt = modifiedAt;
            return this;
        }

        @Override
        public FileInput.Builder permissions(Permissions permissions) {
            this.permissions = permissions;
            return this;
        }

        @Nullable
        @Override
        public Permissions permissions() {
            // Lets code holding the builder read the current permissions before building; the
            // result is null when unset.
            return permissions;
        }

        @Override
        public FileInput.Builder canDownload(Boolean canDownload) {
            this.canDownload = canDownload;
            return this;
        }

        @Override
        public FileInput.Builder canUpload(Boolean canUpload) {
            this.canUpload = canUpload;
            return this;
        }

        @Override
        public FileInput.Builder canRename(Boolean canRename) {
            this.canRename = canRename;
            return this;
        }

        @Override
        public FileInput.Builder canDelete(Boolean canDelete) {
            this.canDelete = canDelete;
            return this;
        }

        @Override
        public FileInput.Builder canShare(Boolean canShare) {
            this.canShare = canShare;
            return this;
        }

        @Override
        public FileInput.Builder canInviteCollaborator(Boolean canInviteCollaborator) {
            this.canInviteCollaborator = canInviteCollaborator;
            return this;
        }

        @Override
        public FileInput.Builder canSetShareAccess(Boolean canSetShareAccess) {
            this.canSetShareAccess = canSetShareAccess;
            return this;
        }

        @Override
        public FileInput.Builder owner(User owner) {
            this.owner = owner;
            return this;
        }

        @Nullable
        @Override
        public User owner() {
            // Returns the owner as currently set, or null, with no copying.
            return owner;
        }

        @Override
        public FileInput.Builder ownerId(String ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        @Override
        public FileInput.Builder ownerLogin(String ownerLogin) {
            this.ownerLogin = ownerLogin;
            return this;
        }

        @Override
        public FileInput.Builder ownerName(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }

        @Override
        public FileInput.Builder ownerRole(String ownerRole) {
            this.ownerRole = ownerRole;
            return this;
        }

        @Override
        public FileInput.Builder createdBy(User createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        @Override
        public FileInput.Builder modifiedBy(User modifiedBy) {
            this.modifiedBy = modifiedBy;
            return this;
        }

        @Override
        public FileInput.Builder sharedLink(SharedLink sharedLink) {
            this.sharedLink = sharedLink;
            return this;
        }

        @Nullable
        @Override
        public SharedLink sharedLink() {
            // Returns the current shared link, or null if none has been set.
            return sharedLink;
        }

        @Override
        public FileInput.Builder boxURL(String boxURL) {
            this.boxURL = boxURL;
            return this;
        }

        @Override
        public FileInput.Builder downloadURL(String downloadURL) {
            this.downloadURL = downloadURL;
            return this;
        }

        @Override
        public FileInput.Builder vanityURL(String vanityURL) {
            this.vanityURL = vanityURL;
            return this;
        }

        @Override
        public FileInput.Builder userId(String userId) {
            if (userId == null) {
                // userId and userPrincipal are required, so null is refused at once with a message
                // naming the property.
                throw new NullPointerException("Null userId");
            }
            this.userId = userId;
            return this;
        }

        @Override
        public FileInput.Builder userPrincipal(String userPrincipal) {
            if (userPrincipal == null) {
                throw new NullPointerException("Null userPrincipal");
            }
            this.userPrincipal = userPrincipal;
            return this;
        }

        @Override
        public FileInput.Builder fileId(String fileId) {
            if (fileId == null) {
                throw new NullPointerException("Null fileId");
            }
            this.fileId = fileId;
            return this;
        }

        @Override
        String fileId() {
            // Reading an unset required property is treated as a caller error and throws
            // IllegalStateException instead of returning null.
            if (fileId == null) {
                throw new IllegalStateException("Property \"fileId\" has not been set");
            }
            return fileId;
        }

        @Override
        public FileInput.Builder fileName(String fileName) {
            if (fileName == null) {
                throw new NullPointerException("Null fileName");
            }
            this.fileName = fileName;
            return this;
        }

        @Override
        String fileName() {
            // Same rule as fileId(): this builder getter throws IllegalStateException until
            // fileName has been set.
            if (fileName == null) {
                throw new IllegalStateException("Property \"fileName\" has not been set");
            }
            return fileName;
        }

        @Override
        public FileInput.Builder fileExtension(String fileExtension) {
            // Required, so an empty string is accepted but null is not.
            if (fileExtension == null) {
                throw new NullPointerException("Null fileExtension");
            }
            this.fileExtension = fileExtension;
            return this;
        }

        @Override
        public FileInput.Builder size(long size) {
            // Autoboxes the primitive. Once called, autoBuild treats size as present even when the
            // value is zero or negative.
            this.size = size;
            return this;
        }

        @Override
        public FileInput.Builder description(String description) {
            this.description = description;
            return this;
        }

        @Override
        public FileInput.Builder contentCreatedAt(Long contentCreatedAt) {
            this.contentCreatedAt = contentCreatedAt;
            return this;
        }

        @Override
        public FileInput.Builder contentModifiedAt(Long contentModifiedAt) {
            this.contentModifiedAt = contentModifiedAt;
            return this;
        }

        @Override
        public FileInput.Builder tags(List<String> tags) {
            // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not
            // reach the built value. A list holding a null element makes copyOf throw
            // NullPointerException, while a null list simply leaves tags null.
            this.tags = tags == null ? null : ImmutableList.copyOf(tags);
            return this;
        }

        @Override
        FileInput autoBuild() {
            // Resolves parentAcls before the required checks. If the set builder was requested its
            // built contents win; otherwise parentAcls becomes an empty set, so the constructor
            // never receives null. Calling autoBuild again rebuilds from the same set builder.
            if (parentAclsBuilder$ != null) {
                parentAcls = parentAclsBuilder$.build();
            } else if (parentAcls == null) {
                parentAcls = ImmutableSet.of();
            }
            // Collects the names of every unset required property, each with a leading space, so
            // that one exception reports them all. For example, if fileId and size are both unset,
            // the message ends with ": fileId size".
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
            if (fileId == null) {
                missing += " fileId";
            }
            if (fileName == null) {
                missing += " fileName";
            }
            if (fileExtension == null) {
                missing += " fileExtension";
            }
            if (size == null) {
                missing += " size";
            }
            // Throws only after all nine required properties have been checked, so the message
            // lists every gap and not just the first.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The boxed size unboxes here without a NullPointerException, because the check above
            // has already ruled out null.
            return new AutoValue_FileInput(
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
                fileId,
                fileName,
                fileExtension,
                size,
                description,
                contentCreatedAt,
                contentModifiedAt,
                tags);
        }
    }

}
