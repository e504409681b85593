package com.ixsadex.connector.plugins.box.input;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.box.response.PathCollection;
import com.ixsadex.connector.plugins.box.response.Permissions;
import com.ixsadex.connector.plugins.box.response.SharedLink;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Fields shared by file and folder inputs. The flat owner, permission and link fields are filled
 * from the nested objects by the builder's build helpers.
 */
@SuppressWarnings("WeakerAccess")
public interface ItemInput extends BoxInput {

    Boolean hasCollaborations();

    ImmutableSet<String> parentAcls();

    @Nullable
    Set<String> ancestors();

    /**
     * The item type : file/folder.
     */
    @Nullable
    String type();

    @Nullable
    String status();

    /**
     * The relative path, with "All Files" replaced with 0, suffixed with the item name.
     */
    @Nullable
    String relativePath();

    /**
     * The collection of all the ancestors including itself.
     */
    @Nullable
    PathCollection pathCollection();

    /**
     * The time at which this file was put in its current folder.
     */
    @Nullable
    Long createdAt();

    /**
     * The time at which the file was last updated.
     */
    @Nullable
    Long modifiedAt();

    // Permissions

    @Nullable
    Permissions permissions();

    /**
     * Specifies if this user can download this item.
     */
    @Nullable
    Boolean canDownload();

    /**
     * Specifies if this user can upload into this folder.
     */
    @Nullable
    Boolean canUpload();

    /**
     * Specifies if this user can rename this item.
     */
    @Nullable
    Boolean canRename();

    /**
     * Specifies if this user can delete this item.
     */
    @Nullable
    Boolean canDelete();

    /**
     * Specifies if this user can share this item with others.
     */
    @Nullable
    Boolean canShare();

    /**
     * Specifies if this user can invite new collaborators to this folder.
     */
    @Nullable
    Boolean canInviteCollaborator();

    /**
     * Defines if this user can change the access level of shared link to this folder.
     */
    @Nullable
    Boolean canSetShareAccess();

    // Owner

    /**
     * The owner of this item.
     */
    @Nullable
    User owner();

    @Nullable
    String ownerId();

    @Nullable
    String ownerLogin();

    @Nullable
    String ownerName();

    @Nullable
    String ownerRole();

    /**
     * The user who initially created the item.
     */
    @Nullable
    User createdBy();

    /**
     * The last user who modified the item.
     */
    @Nullable
    User modifiedBy();

    // Shared link

    /**
     * The shared link for this folder, only if the user with the connection has shared this item.
     */
    @Nullable
    SharedLink sharedLink();

    @Nullable
    String boxURL();

    @Nullable
    String downloadURL();

    @Nullable
    String vanityURL();

    TypedCandidate toCandidate();

    /**
     * Shared builder for item inputs. T is the concrete builder type, returned through getThis()
     * so that setters can be chained.
     */
    @SuppressWarnings("unchecked")
    abstract class BaseBuilder<T> {

        public abstract T getThis();

        /**
         * Setter method for {@link ItemInput#parentId()}.
         *
         * @see ItemInput#parentId()
         */
        public abstract T parentId(String parentId);

        public abstract T userId(String userId);

        public abstract T userPrincipal(String userPrincipal);

        public abstract T hasCollaborations(Boolean hasCollaborations);

        public abstract T type(String type);

        public abstract T status(String status);

        public abstract T createdAt(Long createdAt);

        public abstract T modifiedAt(Long modifiedAt);

        public abstract T createdBy(User createdBy);

        public abstract T modifiedBy(User modifiedBy);

        public abstract T owner(User owner);

        public abstract T ownerId(String ownerId);

        public abstract T ownerLogin(String ownerLogin);

        public abstract T ownerName(String ownerName);

        public abstract T ownerRole(String ownerRole);

        public abstract T permissions(Permissions permissions);

        public abstract T canDownload(Boolean canDownload);

        public abstract T canUpload(Boolean canUpload);

        public abstract T canRename(Boolean canRename);

        public abstract T canDelete(Boolean canDelete);

        public abstract T canShare(Boolean canShare);

        public abstract T canInviteCollaborator(Boolean canInviteCollaborator);

        public abstract T canSetShareAccess(Boolean canSetShareAccess);

        public abstract T sharedLink(SharedLink sharedLink);

        public abstract T boxURL(String boxURL);

        public abstract T downloadURL(String downloadURL);

        public abstract T vanityURL(String vanityURL);

        public abstract T pathCollection(PathCollection pathCollection);

        public abstract T relativePath(String relativePath);

        public abstract T ancestors(Set<String> ancestors);

        public abstract ImmutableSet.Builder<String> parentAclsBuilder();

        public abstract PathCollection pathCollection();

        public abstract User owner();

        public abstract SharedLink sharedLink();

        public abstract Permissions permissions();

        /**
         * Adds one entry to the parent ACL set. ImmutableSet drops duplicates.
         */
        public T parentAcl(String collaboration) {
            parentAclsBuilder().add(collaboration);
            return getThis();
        }

        /**
         * Adds all entries to the existing ones rather than replacing them. Duplicates are
         * dropped.
         */
        public T parentAcls(Set<String> collaborations) {
            parentAclsBuilder().addAll(collaborations);
            return getThis();
        }

        /**
         * Runs only when a path collection is set; otherwise relativePath and ancestors are left
         * as they are. Call it after pathCollection(...) and before building.
         */
        public void buildRelativePathAndAncestors(String name, String suffix) {
            if (pathCollection() != null) {
                PathCollection pathCollection = pathCollection();
                List<String> ancestorNames = Lists.newArrayList();
                // A HashSet, so duplicate IDs collapse and ancestor order is not kept.
                Set<String> ancestorIds = Sets.newHashSet();
                pathCollection.entries.stream().forEach(e -> {
                    // The root folder name "All Files" becomes "0" in the path.
                    if (e.name.equals("All Files")) {
                        ancestorNames.add("0");
                    } else {
                        ancestorNames.add(e.name);
                    }

                    ancestorIds.add(e.id);
                });

                // Example: entries "All Files" and "Docs" with name "a" and suffix ".txt" give
                // "/0/Docs/a.txt". An empty collection gives "//a.txt".
                relativePath(ancestorNames.stream()
                        .collect(Collectors.joining("/", "/", String.format("/%s%s", name, suffix))));
                ancestors(ancestorIds);
            }
        }

        /**
         * Does nothing when no owner is set. ownerRole stays unset when the owner has no role.
         */
        public void buildOwner() {
            if (owner() != null) {
                User owner = owner();
                ownerId(owner.id);
                ownerName(owner.name);
                ownerLogin(owner.login);
                if (owner.role != null) {
                    ownerRole(owner.role.getValue());
                }
            }
        }

        /**
         * Does nothing when no shared link is set. Each URL is copied as is, including nulls.
         */
        public void buildSharedLink() {
            if (sharedLink() != null) {
                SharedLink sharedLink = sharedLink();
                boxURL(sharedLink.url);
                downloadURL(sharedLink.downloadUrl);
                vanityURL(sharedLink.vanityUrl);
            }
        }

        /**
         * Does nothing when no permissions are set. Null flags carry through, since every flag
         * property is nullable.
         */
        public void buildPermissions() {
            if (permissions() != null) {
                Permissions permissions = permissions();
                canDownload(permissions.canDownload);
                canUpload(permissions.canUpload);
                canRename(permissions.canRename);
                canDelete(permissions.canDelete);
                canShare(permissions.canShare);
                canInviteCollaborator(permissions.canInviteCollaborator);
                canSetShareAccess(permissions.canSetShareAccess);
            }
        }
    }
}
