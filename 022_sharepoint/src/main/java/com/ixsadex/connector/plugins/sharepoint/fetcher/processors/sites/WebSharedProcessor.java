/*
 * Decides whether a SharePoint web is emitted with its downloaded page or as fields only, then
 * builds the emitted item. emitWeb picks the path and hands a supplier to the context's emitter.
 * buildContent and buildDocument both take their field map from buildFields, which starts from the
 * Web object turned into a map, adds web and `_lw_` keys, then normalizes it. The injected client,
 * config and auth checker are only read, so the processor keeps no state between calls.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites;

import com.google.common.base.Stopwatch;
import com.ixsadex.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.WebContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions.PermissionsObject;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.request.format.URLEncoderFormatter;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonFieldConverter;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

/**
 * Emits a SharePoint web, with its HTML body when it can be downloaded, otherwise as metadata only.
 */
@Slf4j
public class WebSharedProcessor {

    /**
     * Used only by emitWeb to open the site page as a stream.
     */
    private final FilesClient filesClient;
    private final SharepointConfig config;
    private final AuthChecker authChecker;

    @Inject
    public WebSharedProcessor(FilesClient filesClient, SharepointConfig config, AuthChecker authChecker) {
        this.filesClient = filesClient;
        this.config = config;
        this.authChecker = authChecker;
    }

    /**
     * A ContentEmitException is rethrown as a SharePointClientException with status 500, so no
     * fallback happens. Any other exception, such as an I/O failure from getFile or toByteArray,
     * is logged and followed by a metadata-only document.
     */
    public void emitWeb(WebContext webContext) throws SharePointClientException {
        var downloadUrl = webContext.input().siteUrl();

        log.info("Emitting web - url={}", downloadUrl);

        // The page is fetched only when all three hold: the URL is non-null, authentication is not
        // app-only, and the debug onlyFetchMetadata flag is off. If any one fails, the else branch
        // emits fields only.
        if (downloadUrl != null && !authChecker.isAppOnlyAuth() && !config.properties().debug().onlyFetchMetadata()) {
            // The URL is encoded before the request, and try-with-resources closes the stream on
            // every exit, including the catch paths.
            try (var is = filesClient.getFile(URLEncoderFormatter.encodeUrl(downloadUrl))) {
                var sw = Stopwatch.createStarted();
                // The stopwatch starts after getFile returns, so the logged time covers reading
                // the body, not opening the request. The whole page is buffered so the builder
                // gets a fresh ByteArrayInputStream that is independent of the network stream.
                var siteHtmlBytes = IOUtils.toByteArray(is);

                log.info("Downloading Site URL: {} got {} bytes and took {} ms", downloadUrl, siteHtmlBytes.length, sw.elapsed(TimeUnit.MILLISECONDS));

                // The item is built inside a supplier, so the id, ACLs and fields are computed
                // only when the emitter asks for them.
                webContext.emitter().emitContentOrThrow(() -> buildContent(webContext.input(), webContext.web(), webContext.currentInheritsRolesFrom(), new ByteArrayInputStream(siteHtmlBytes)));
            } catch (ContentEmitException e) {
                throw new SharePointClientException(500, e.getMessage());
            } catch (Exception e) {
                // The exception is the last argument, so SLF4J logs its stack trace along with the
                // message.
                log.warn("Could not fetch HTML body from site id={}, url={}. Will emit the metadata without body.", webContext.input().buildDocumentId(), downloadUrl, e);
                webContext.emitter().emitDocument(() -> buildDocument(webContext.input(), webContext.web(), webContext.currentInheritsRolesFrom()));
            }
        } else {
            webContext.emitter().emitDocument(() -> buildDocument(webContext.input(), webContext.web(), webContext.currentInheritsRolesFrom()));
        }
    }

    /**
     * Builds the same id, parent, ACLs, fields and metadata as buildDocument and adds only the
     * body stream. A change to one builder must be made in the other too. inheritsRolesFrom must
     * be non-null because relativeUrl() is called on it.
     */
    private TypedInputStreamContent buildContent(WebInput input, Web web, PermissionsObject inheritsRolesFrom, InputStream inputStream) {
        return TypedInputStreamContentBuilder.builder()
                .id(input.buildDocumentId())
                .parentId(input.parentId())
                .acls(SharepointUtil.buildAcls(config, inheritsRolesFrom))
                .fields(c -> c.merge(buildFields(input, web, inheritsRolesFrom.relativeUrl())))
                .metadata(input.toItemMetadata())
                .inputStream(inputStream)
                .build();
    }

    private TypedDocument buildDocument(WebInput input, Web web, PermissionsObject inheritsRolesFrom) {
        return TypedDocumentBuilder.builder()
                .id(input.buildDocumentId())
                .parentId(input.parentId())
                .acls(SharepointUtil.buildAcls(config, inheritsRolesFrom))
                .fields(c -> c.merge(buildFields(input, web, inheritsRolesFrom.relativeUrl())))
                .metadata(input.toItemMetadata())
                .build();
    }

    /**
     * The order of steps matters. Keys set by later steps replace keys of the same name from the
     * converted Web map. The exception is `_lw_sp_object_type`, which uses putIfAbsent and so
     * keeps any value already present. Normalization runs last, over the full map.
     */
    private Map<String, Object> buildFields(WebInput webInput, Web web, String inheritedFromServerUrl) {
        Map<String, Object> metadata = JsonFieldConverter.objectToMap(web);
        metadata.put("_lw_inherits_from_relative_url", inheritedFromServerUrl);

        addWebFields(webInput, web, metadata);
        addLWFields(webInput, web, metadata);

        return SharepointUtil.getNormalizedMetadata(metadata);
    }

    private void addWebFields(WebInput input, Web web, Map<String, Object> metadata) {
        metadata.put("siteCollectionUrl", input.siteCollectionURL());
        metadata.put("url_s", input.siteUrl());
        metadata.put("siteUrl_s", input.siteUrl());
        // When rootFolder is null, neither isWOPIEnabled nor welcomePage is added.
        Optional.ofNullable(web.rootFolder).ifPresent(d -> {
            metadata.put("isWOPIEnabled", d.isWOPIEnabled);
            metadata.put("welcomePage", d.welcomePage);
        });
        // Always false, whatever the Web object holds.
        metadata.put("noIndex", false);
        // A date is added only when the field is non-null and SPDate::date returns a value.
        // Otherwise no value is written here.
        Optional.ofNullable(web.created).flatMap(SPDate::date).ifPresent(d -> metadata.put("created", d));
        Optional.ofNullable(web.lastItemModifiedDate).flatMap(SPDate::date).ifPresent(d -> metadata.put("lastItemModifiedDate", d));
    }

    private void addLWFields(WebInput webInput, Web web, Map<String, Object> metadata) {
        metadata.put("_lw_sharepoint_site_collection_oi", webInput.siteCollectionObjectIdentity());
        metadata.put("_lw_sharepoint_oi", web.webObjectIdentity());
        // putIfAbsent lets a type already present in the converted map win over SITE.
        metadata.putIfAbsent("_lw_sp_object_type", SharepointObjectType.SITE.getName());

        // Both keys get the same webGuid value.
        metadata.put("_lw_guid", webInput.webGuid());
        metadata.put("_lw_web_guid", webInput.webGuid());
        metadata.put("_lw_webapp_url", webInput.webApplication());
        metadata.put("_lw_site_guid", webInput.siteGuid());
        metadata.put("_lw_site_collection_url", webInput.siteCollectionURL());
        metadata.put("_lw_site_url", webInput.siteUrl());
        metadata.put("_lw_sharepoint_site_oi", webInput.parentSiteObjectIdentities());
    }
}
