/*
 * Decides the permission owner for a list while it is processed. A list with unique role
 * assignments has its assignments fetched from ACLsClient, and an ACL document is emitted through
 * AclDocumentEmitter with the list as owner. An inheriting list gets a PermissionsObject built
 * only from values already on the ListInput, with no client call.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListPermissionResolver {

    private final ACLsClient acLsClient;

    private final AclDocumentEmitter permissionEmitter;

    @Inject
    public ListPermissionResolver(ACLsClient acLsClient, AclDocumentEmitter permissionEmitter) {
        this.acLsClient = acLsClient;
        this.permissionEmitter = permissionEmitter;
    }

    public PermissionsObject emitAndGetRoleAssignments(TypedEmitter ctx, ListInput input, SPList list)
        throws SharePointClientException {
        if (list.hasUniqueRoleAssignments()) {
            PermissionsObject permissionsObject = PermissionsObject.builder()
                                                  .type(SharepointObjectType.LIST)
                                                  .url(list.defaultViewUrl())
                                                  .inheritsRolesFrom(list.listObjectIdentity())
                                                  .relativeUrl(list.listRelativePath())
                                                  .build();
            // Fetched before the emitter's enabled check, so this client call happens even when
            // ACL fetching is off and the emitter returns without emitting.
            List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(input, list);
            permissionEmitter.emitAclDocument(ctx, input.siteCollectionObjectIdentity(), roleAssignments,
                permissionsObject);
            return permissionsObject;
        } else {
            // Owner identity and relative URL come from the caller-supplied ListInput and its web
            // input, not from the list. The caller must already have resolved inheritance.
            return PermissionsObject.builder()
                   .type(SharepointObjectType.LIST)
                   .url(list.defaultViewUrl())
                   .inheritsRolesFrom(input.inheritsRolesFrom())
                   .relativeUrl(input.webInput().serverRelativeUrl())
                   .build();
        }
    }

    private List<SharepointRoleAssignment> getRoleAssignments(ListInput input, SPList list)
        throws SharePointClientException {
        // Role assignments are requested against the enclosing web's site URL using the list's own
        // object identity id.
        return acLsClient.getRoleAssignments(input.webInput().siteUrl(), list.objectIdentity.id().get());
    }
}
