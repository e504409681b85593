/*
 * Emits one access-control document for an object that owns its own permissions, when ACL fetching
 * is enabled. emitAclDocument turns the role assignments into a deduplicated set of principal
 * entries, adds a site-collection entry, and builds a flat field map from the PermissionsObject.
 * It then passes both to the TypedEmitter as a TypedGraphAccessControl built by accessControl.
 * ListPermissionResolver and WebPermissionResolver call it after fetching role assignments for an
 * object whose permissions are its own.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AclDocumentEmitter {

    /**
     * Kept so the debug flag that enables full-field logging is read on every emit.
     */
    private final SharepointConfig config;

    /**
     * Computed once in the constructor, so it reflects the config at construction time. When
     * false, emitAclDocument returns before doing any work.
     */
    private final boolean aclFetchingEnabled;

    @Inject
    public AclDocumentEmitter(SharepointConfig config) {
        this.config = config;
        aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
    }

    public void emitAclDocument(TypedEmitter ctx, String siteCollectionObjectIdentity,
        List<SharepointRoleAssignment> roleAssignments,
        PermissionsObject permissionsObject) {
        if (!aclFetchingEnabled) {
            return;
        }

        // A set, so two role assignments that resolve to the same principal string produce only
        // one inbound entry.
        Set<String> usersAndGroups = new HashSet<>();
        roleAssignments.forEach(ra -> {
            if (ra.getMember() == null) {
                log.info("Skipping role assignment because member is null: {}", ra);
                return;
            }
            // Assignments for which isNotLimitedAccess() is false are dropped and grant nothing in
            // the document.
            if (!ra.isNotLimitedAccess()) {
                log.info("Skipping role assignment because ra is Limited Access: {}", ra);
                return;
            }
            // SharePoint groups are keyed by the site collection identity plus the numeric group
            // id. The same group number in two site collections therefore yields two distinct
            // entries. Other principal types need a non-null login name, and any type not listed
            // here is silently ignored.
            if (SharepointPrincipalType.SHAREPOINT_GROUP.equals(ra.getMember().getPrincipalType())) {
                long sharepointGroupId = SharepointUtil.getSharepointGroupIdFromObjectIdentity(ra.getMember().getId());
                usersAndGroups.add(
                    SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, sharepointGroupId));
            } else if ((SharepointPrincipalType.USER.equals(ra.getMember().getPrincipalType())
                || SharepointPrincipalType.SECURITY_GROUP.equals(ra.getMember().getPrincipalType())
                || SharepointPrincipalType.DISTRIBUTION_LIST.equals(ra.getMember().getPrincipalType())
                || SharepointPrincipalType.ALL.equals(ra.getMember().getPrincipalType()))
                && ra.getMember() != null
                && ra.getMember().getLoginName() != null) {
                // Login names that SharepointUtil recognises as all-access groups collapse to the
                // single literal entry "all-users".
                if (SharepointUtil.isGroupWithAllAccessUsers(ra.getMember().getLoginName())) {
                    usersAndGroups.add("all-users");
                } else {
                    usersAndGroups.add(SharepointUtil.formatLoginName(ra.getMember().getLoginName()));
                }
            }
        });

        // Added unconditionally, so the inbound list is never empty. With no usable assignments,
        // or an empty list, it holds only "sa-" followed by the site collection identity.
        usersAndGroups.add(String.format("sa-%s", siteCollectionObjectIdentity));

        log.debug("Adding users and groups to objectGuid={}, usersAndGroups={}", permissionsObject.aclPermission(),
            usersAndGroups);

        String roleAssignmentId = permissionsObject.aclPermission();

        Map<String, Object> fields = new HashMap<>();
        // The ACL field is a one-element list holding the document's own id, taken from
        // aclPermission().
        fields.put("_lw_acl_ss", Arrays.asList(roleAssignmentId));
        fields.put("type_s", "roleAssignment");
        fields.put("uid_s", roleAssignmentId);
        fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
        fields.put("_lw_sharepoint_oi_s", permissionsObject.inheritsRolesFrom());
        fields.put("_lw_document_type_s", "aclDocument");
        // Blank URLs (null, empty or whitespace) leave the field out entirely rather than storing
        // an empty value.
        if (StringUtils.isNotBlank(permissionsObject.url())) {
            fields.put("url_s", permissionsObject.url());
        }
        if (StringUtils.isNotBlank(permissionsObject.relativeUrl())) {
            fields.put("server_relative_url_s", permissionsObject.relativeUrl());
        }
        fields.put("object_type_s", permissionsObject.type().getName());

        // Full field dump only when the debug flag is set; the id alone is logged at info on every
        // call.
        if (config.properties().debug().logAclInserts()) {
            log.info("Creating access control document id - {}, fields - {}", roleAssignmentId, fields);
        }

        log.info("Creating access control document Id {}", roleAssignmentId);
        // The set is copied into a new ArrayList at this point, so the inbounds follow the set's
        // unspecified iteration order.
        ctx.emitGraphAccessControl(() -> accessControl(roleAssignmentId, new ArrayList<>(usersAndGroups), fields));
    }

    /**
     * Wraps the id, inbounds and fields in an anonymous TypedGraphAccessControl that returns them
     * exactly as given. fields() merges the map into the supplied MapBuilder. The map returned
     * inside metadata()'s lambda is discarded by the Consumer, so no metadata is written.
     */
    public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds,
        Map<String, Object> fields) {

        return new TypedGraphAccessControl() {

            @Override
            public String getId() {
                return inputId;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return c -> Collections.emptyMap();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return c -> c.merge(fields);
            }

            @Override
            public List<String> inbounds() {
                return inbounds;
            }
        };
    }

}
