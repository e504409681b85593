/*
 * Decides the permission owner for a web while it is processed, emitting an ACL document through
 * AclDocumentEmitter when the web owns permissions. There are three cases, checked in order: the
 * site collection root web, a web with unique role assignments, and an inheriting web. The first
 * two fetch role assignments from ACLsClient before emitting. The last only copies the inherited
 * owner already carried on the WebInput.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebPermissionResolver {

    private final ACLsClient acLsClient;

    private final AclDocumentEmitter permissionEmitter;

    @Inject
    public WebPermissionResolver(ACLsClient acLsClient, AclDocumentEmitter permissionEmitter) {
        this.acLsClient = acLsClient;
        this.permissionEmitter = permissionEmitter;
    }

    public PermissionsObject emitAndGetRoleAssignments(TypedEmitter ctx, WebInput webInput, Web web)
        throws SharePointClientException {
        // The root web is recognised by its serverRelativeUrl equalling the site collection path.
        // It is always fetched and emitted, whatever hasUniqueRoleAssignments reports. Its owner
        // is the site collection identity rather than the web's own identity, which matches the
        // owner ChangePermissionResolver falls back to when no ancestor has unique assignments.
        if (web.serverRelativeUrl.equals(webInput.siteCollectionPath())) {

            List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(webInput.siteUrl(), web.webObjectIdentity());

            PermissionsObject permissionsObject = PermissionsObject.builder()
                                                  .type(SharepointObjectType.SITE)
                                                  .url(webInput.siteUrl())
                                                  .inheritsRolesFrom(webInput.siteCollectionObjectIdentity())
                                                  .relativeUrl(web.serverRelativeUrl)
                                                  .build();

            permissionEmitter.emitAclDocument(
                ctx,
                webInput.siteCollectionObjectIdentity(),
                roleAssignments,
                permissionsObject);
            return permissionsObject;
        }
        // A non-root web with its own assignments becomes the owner, keyed by its own object
        // identity.
        if (web.hasUniqueRoleAssignments()) {
            List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(webInput.siteUrl(), web.webObjectIdentity());

            PermissionsObject permissionsObject = PermissionsObject.builder()
                                                  .type(SharepointObjectType.SITE)
                                                  .url(webInput.siteUrl())
                                                  .inheritsRolesFrom(web.webObjectIdentity())
                                                  .relativeUrl(web.serverRelativeUrl)
                                                  .build();

            permissionEmitter.emitAclDocument(ctx, webInput.siteCollectionObjectIdentity(), roleAssignments, permissionsObject);
            return permissionsObject;
        } else {
            // No fetch and no emit here. The owner identity and relative URL are whatever the
            // caller placed on the WebInput, while url stays this web's site URL.
            return PermissionsObject.builder()
                   .type(SharepointObjectType.SITE)
                   .url(webInput.siteUrl())
                   .inheritsRolesFrom(webInput.inheritsRolesFrom())
                   .relativeUrl(webInput.inheritsRolesFromUrl())
                   .build();
        }
    }

    private List<SharepointRoleAssignment> getRoleAssignments(String siteUrl, String webObjectIdentity)
        throws SharePointClientException {
        return acLsClient.getRoleAssignments(siteUrl, webObjectIdentity);

    }
}
