/*
 * Holds an immutable SharePoint role definition: its id, name, description, object identity, base
 * permissions, hidden flag, order and role type kind. Lombok's @Builder on the constructor
 * generates a builder with one setter per parameter. The only logic is toString, which formats
 * every field for logging.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.ixsadex.connector.plugins.sharepoint.model.common.BaseModel;

import lombok.Builder;

public class SharepointRoleDefinition extends BaseModel {
    private final Long id;
    private final String name;
    private final String description;
    private final String objectIdentity;
    private final BasePermissions basePermissions;
    /**
     * hidden, order and roleTypeKind are primitives. If the builder leaves them unset, they
     * default to false, 0 and 0 rather than null.
     */
    private final boolean hidden;
    private final int order;
    private final int roleTypeKind;

    /**
     * Lombok generates a static builder() whose build() calls this constructor with the collected
     * values.
     */
    @Builder
    public SharepointRoleDefinition(Long id, String name, String description, String objectIdentity,
                                    BasePermissions basePermissions, boolean hidden, int order, int roleTypeKind) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.objectIdentity = objectIdentity;
        this.basePermissions = basePermissions;
        this.hidden = hidden;
        this.order = order;
        this.roleTypeKind = roleTypeKind;
    }

    public Long getId() {
        return id;
    }

    /**
     * SharepointRoleAssignment.isNotLimitedAccess tests this value for the text "Limited Access"
     * to decide whether an assignment grants more than limited access.
     */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }

    public BasePermissions getBasePermissions() {
        return basePermissions;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getOrder() {
        return order;
    }

    public int getRoleTypeKind() {
        return roleTypeKind;
    }

    /**
     * String fields are wrapped in single quotes, so a null name prints as 'null'. Numbers, the
     * flag and basePermissions print unquoted.
     */
    @Override
    public String toString() {
        return "SharepointRoleDefinition{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", objectIdentity='" + objectIdentity + '\'' +
                ", basePermissions=" + basePermissions +
                ", hidden=" + hidden +
                ", order=" + order +
                ", roleTypeKind=" + roleTypeKind +
                '}';
    }
}
