/*
 * Works out which object a web or list inherits its permissions from, returning a
 * PermissionsObject that names that owner. It neither fetches role assignments nor emits
 * documents. resolveListPermissions hands inheriting lists to resolveWebInheritedPermissions. That
 * method climbs the web hierarchy through parenWebUniquePermission, which calls ParentWebResolver
 * recursively until it finds a parent with unique role assignments or reaches the site collection.
 * With ACL fetching disabled, both public methods return the site-collection owner straight away.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ParentWebResolver;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ChangePermissionResolver {

    private final ParentWebResolver parentWebResolver;

    private final SharepointConfig config;

    private final boolean aclFetchingEnabled;

    @Inject
    public ChangePermissionResolver(ParentWebResolver parentWebResolver,
        SharepointConfig config) {
        this.parentWebResolver = parentWebResolver;
        this.config = config;
        this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
    }

    /**
     * For a list with unique assignments, url and relativeUrl are both the list's relative path;
     * ListPermissionResolver instead uses the default view URL for url. Otherwise the list's owner
     * is whatever its web resolves to.
     */
    public PermissionsObject resolveListPermissions(
        Web web,
        SPList list,
        CheckPointInput checkPointInput) throws SharePointClientException {
        if (!aclFetchingEnabled) {
            return inheritedFromSiteCollectionShape(checkPointInput);
        }
        if (list.hasUniqueRoleAssignments()) {
            return PermissionsObject.builder()
                   .type(SharepointObjectType.LIST)
                   .url(list.listRelativePath())
                   .inheritsRolesFrom(list.listObjectIdentity())
                   .relativeUrl(list.listRelativePath())
                   .build();
        } else {
            return resolveWebInheritedPermissions(web, checkPointInput);
        }
    }

    public PermissionsObject resolveWebInheritedPermissions(Web web, CheckPointInput checkPointInput) throws SharePointClientException {
        if (!aclFetchingEnabled) {
            return inheritedFromSiteCollectionShape(checkPointInput);
        }

        if (web.hasUniqueRoleAssignments()) {
            return PermissionsObject.builder()
                   .type(SharepointObjectType.SITE)
                   .url(web.serverRelativeUrl)
                   .inheritsRolesFrom(web.webObjectIdentity())
                   .relativeUrl(web.serverRelativeUrl)
                   .build();
        } else {
            // A web without unique assignments takes its owner from the nearest ancestor that has
            // them.
            Optional<Web> parentWeb =
                parenWebUniquePermission(checkPointInput.webApplicationUrl(), checkPointInput.siteCollectionUrl(),
                    web.serverRelativeUrl, web.webObjectIdentity());
            // No such ancestor means the site collection itself owns the permissions. The object
            // built here has the same shape as inheritedFromSiteCollectionShape.
            if (parentWeb.isEmpty()) {
                return PermissionsObject.builder()
                       .type(SharepointObjectType.SITE)
                       .url(checkPointInput.siteCollectionInput().siteCollectionURL())
                       .inheritsRolesFrom(checkPointInput.siteCollectionObjectIdentity())
                       .relativeUrl(checkPointInput.siteCollectionInput().siteCollectionPath())
                       .build();
            } else {
                Web parent = parentWeb.get();
                return PermissionsObject.builder()
                       .type(SharepointObjectType.SITE)
                       .url(parent.serverRelativeUrl)
                       .inheritsRolesFrom(parent.webObjectIdentity())
                       .relativeUrl(parent.serverRelativeUrl)
                       .build();
            }
        }
    }

    /**
     * Recursive walk towards the site collection root that returns the first ancestor web with
     * unique role assignments. The web URL is built by plain concatenation with no separator. For
     * example, webApplicationUrl "W" and serverRelativeUrl "/sites/a" give "W/sites/a". Matching
     * siteCollectionUrl therefore depends on both parts being formatted consistently.
     */
    private Optional<Web> parenWebUniquePermission(String webApplicationUrl, String siteCollectionUrl,
        String serverRelativeUrl, String webObjectIdentity) throws SharePointClientException {
        String siteUrl = String.format("%s%s", webApplicationUrl, serverRelativeUrl);
        // The web is the site collection root, so there is no parent to climb to.
        if (siteUrl.equals(siteCollectionUrl)) {
            return Optional.empty();
        }
        Optional<Web> parentSite =
            parentWebResolver.getParentSite(webApplicationUrl, siteCollectionUrl, serverRelativeUrl, webObjectIdentity);

        if (!parentSite.isPresent()) {
            return Optional.empty();
        }
        // The first ancestor with its own assignments ends the search; inheriting ancestors are
        // skipped.
        if (parentSite.get().hasUniqueRoleAssignments()) {
            return parentSite;
        }
        // Recurses from the parent only when its path differs from the current one. A parent
        // reporting the same serverRelativeUrl would otherwise repeat the same call without end.
        if (!StringUtils.equals(serverRelativeUrl, parentSite.get().serverRelativeUrl)) {
            return parenWebUniquePermission(webApplicationUrl, siteCollectionUrl, parentSite.get().serverRelativeUrl,
                parentSite.get().webObjectIdentity());
        } else {
            return Optional.empty();
        }
    }

    private static PermissionsObject inheritedFromSiteCollectionShape(CheckPointInput checkPointInput) {
        return PermissionsObject.builder()
            .type(SharepointObjectType.SITE)
            .url(checkPointInput.siteCollectionInput().siteCollectionURL())
            .inheritsRolesFrom(checkPointInput.siteCollectionObjectIdentity())
            .relativeUrl(checkPointInput.siteCollectionInput().siteCollectionPath())
            .build();
    }

}
