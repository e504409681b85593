/*
 * Holds an immutable role assignment that links a security member to its role definitions. The
 * nested Builder's public fields are filled in and then passed to the constructor through
 * create().
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.ixsadex.connector.plugins.sharepoint.model.common.BaseModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SharepointRoleAssignment extends BaseModel {
    private final String id;
    private final SharepointSecurityObject member;
    private final List<SharepointRoleDefinition> roleDefinitions;

    public SharepointRoleAssignment(String id, SharepointSecurityObject member, List<SharepointRoleDefinition> roleDefinitions) {
        this.id = id;
        this.member = member;
        this.roleDefinitions = roleDefinitions;
    }

    /**
     * Returns true when at least one definition has a non-blank name without "Limited Access". For
     * example, ["Limited Access", "Read"] gives true, ["Limited Access"] gives false, and null or
     * blank names never match. A null or empty list gives false.
     */
    public boolean isNotLimitedAccess() {
        if(roleDefinitions == null) return false;

        return roleDefinitions
                .stream()
                .map(roleDefinition -> roleDefinition.getName())
                .anyMatch(name -> StringUtils.isNotBlank(name)
                        && !name.contains("Limited Access"));
    }

    public String getId() {
        return id;
    }

    public SharepointSecurityObject getMember() {
        return member;
    }

    public List<SharepointRoleDefinition> getRoleDefinitions() {
        return roleDefinitions;
    }

    /**
     * Fields that are never assigned reach the constructor as null.
     */
    public static class Builder extends BaseModel.Builder {
        public String id;
        public SharepointSecurityObject member;
        public List<SharepointRoleDefinition> roleDefinitions;
        @Override
        public SharepointRoleAssignment create() {
            return new SharepointRoleAssignment(id, member, roleDefinitions);
        }
    }

    @Override
    public String toString() {
        return "SharepointRoleAssignment{" +
                "id=" + id +
                ", member=" + member +
                ", roleDefinitions=" + roleDefinitions +
                '}';
    }
}
