/*
 * Emits one SharePoint list item, either as content with its downloaded file stream or as a
 * metadata-only document. emitListItemContent builds the fields through ListItemSharedProcessor
 * and runs the exclusion checks, which write their reason into those fields. It derives a download
 * URL only for items that aren't excluded. emitDocumentListItem then downloads the file and emits
 * content when there is a URL and the debug onlyFetchMetadata setting is off; otherwise it emits a
 * document. Both builders set the same ID, parent, ACLs, fields and metadata, and they differ only
 * in the content type and stream.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.client.FilesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ContentTypeMapper;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.model.builder.TypedInputStreamContentBuilder;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ListItemContentProcessor {

  private final SharepointConfig config;
  private final AuthChecker authChecker;
  private final FilesClient filesClient;
  private final ListItemSharedProcessor sharedProcessor;
  private final ContentTypeMapper contentTypeMapper;

  @Inject
  public ListItemContentProcessor(final SharepointConfig config,
                                  final FilesClient filesClient,
                                  final ListItemSharedProcessor sharedProcessor,
                                  final ContentTypeMapper contentTypeMapper,
                                  final AuthChecker authChecker) {
    this.config = config;
    this.authChecker = authChecker;
    this.filesClient = filesClient;
    this.contentTypeMapper = contentTypeMapper;
    this.sharedProcessor = sharedProcessor;
  }

  public void emitListItemContent(final ListItemContext itemContext, final List<String> parentIds) throws SharePointClientException {
    final ListItem listItem = itemContext.listItem();
    final ListItemPageInput listItemPageInput = itemContext.input();

    final Map<String, Object> metadata = sharedProcessor.buildFields(itemContext, parentIds);

    // The extension check uses the item's URL, not the download URL, and the size comes from the
    // item's file-size field.
    final boolean excluded = excludeFromDownload(metadata, listItemPageInput.url(listItem), listItem.fileX0020Size.getSize());
    // The URL is null either because the item was excluded or because it has no fileRef. Either
    // way the next step emits a metadata-only document.
    final String downloadUrl = !excluded ? listItemDownloadUrl(listItemPageInput.webInput().siteCollectionURL(), itemContext.listItem().fileRef) : null;

    // emitDocument or emitContent
    emitDocumentListItem(itemContext, downloadUrl, metadata);
  }

  private void emitDocumentListItem(final ListItemContext itemContext, final String downloadUrl, final Map<String, Object> metadata) throws SharePointClientException {
    final TypedEmitter context = itemContext.emitter();
    // Both a URL and the debug flag being off are needed before any download happens; the flag
    // turns every item into a document without content.
    if (downloadUrl != null && !config.properties().debug().onlyFetchMetadata()) {
      try {
        final InputStream is = filesClient.getFile(downloadUrl);
        context.emitContentOrThrow(() -> buildContent(itemContext, metadata, is));
      } catch (final ContentEmitException e) {
        // An emit failure is rethrown as a SharePointClientException with status 500 and the emit
        // error's message, while an I/O failure is rethrown as an unchecked
        // SharepointRuntimeException.
        throw new SharePointClientException(500, e.getMessage());
      } catch (final IOException e) {
        throw new SharepointRuntimeException("Error fetching item", e);
      }
    } else {
      context.emitDocument(() -> buildDocument(itemContext, metadata));
    }
  }

  /**
   * The checks run in the order link, extension, size, and only the first match is recorded. The
   * reason goes into the metadata map passed in, which is the same map later merged into the
   * emitted fields, so an excluded item shows why its contents were skipped.
   */
  private boolean excludeFromDownload(final Map<String, Object> metadata, final String url, final long size) {
    boolean excluded = false;
    // A missing key gives null, and isLink then returns false because containsIgnoreCase is
    // null-safe.
    final String contentTypeName = (String)metadata.get("contentTypeName_s");
    if (isLink(contentTypeName, metadata)) {
      metadata.put("_lw_contents_excluded_s", "link to another document");
      excluded = true;
    } else if (isFileExtensionContentsExcluded(url)) {
      metadata.put("_lw_contents_excluded_s", "excluded extension");
      excluded = true;
    } else if (isFileSizeDisallowed(size)) {
      metadata.put("_lw_contents_excluded_s", "file size");
      excluded = true;
    }

    return excluded;
  }

  private TypedDocument buildDocument(final ListItemContext itemContext, final Map<String, Object> fields) {
    final ListItemPageInput input = itemContext.input();
    return TypedDocumentBuilder.builder().id(input.buildDocumentId(itemContext.itemId()))
        .parentId(input.parentId())
        .acls(SharepointUtil.buildAcls(config, itemContext.currentInheritsRolesFrom()))
        .fields(c -> c.merge(fields))
        .metadata(input.toItemMetadata())
        .build();
  }

  private TypedInputStreamContent buildContent(final ListItemContext itemContext, final Map<String, Object> fields, final InputStream inputStream) {
    final ListItemPageInput input = itemContext.input();
    return TypedInputStreamContentBuilder.builder().id(input.buildDocumentId(itemContext.itemId()))
        .parentId(input.parentId())
        .acls(SharepointUtil.buildAcls(config, itemContext.currentInheritsRolesFrom()))
        .fields(c -> c.merge(fields))
        .metadata(input.toItemMetadata())
        .contentType(contentTypeMapper.contentType(itemContext.fileType()))
        .inputStream(inputStream)
        .build();
  }

  /**
   * A null fileRef gives a null URL. Otherwise the URL format depends on whether app-only
   * authentication is in use.
   */
  private String listItemDownloadUrl(final String siteCollectionUrl, final String fileRef) {
    if (fileRef == null) {
      return null;
    }
    return FileDownloadUrl.builder()
        .siteCollectionUrl(siteCollectionUrl)
        .filePath(fileRef)
        .oAuth(authChecker.isAppOnlyAuth())
        .build()
        .downloadUrl();
  }

  /**
   * When any include extensions are configured, the include list decides on its own: the item is
   * excluded unless its URL ends with one of them. With none configured, the item is excluded only
   * if its URL ends with an exclude extension. For example, with include {"pdf, docx"},
   * "Report.PDF" is kept and "notes.txt" is excluded.
   */
  private boolean isFileExtensionContentsExcluded(final String origUri) {
    final SharepointConfig.Properties props = config.properties();
    final Set<String> includeContentsExtensions = props.webApplication().includeContentsExtensions() == null
        ? Collections.emptySet()
        : props.webApplication().includeContentsExtensions();
    // Each configured entry may hold several comma-separated extensions, so the set is flattened
    // first.
    final String[] includeFileContentsFileExtensions = splitOnCommas(includeContentsExtensions).toArray(new String[0]);

    if (includeFileContentsFileExtensions.length == 0) {
      final Set<String> excludeContentsExtensions = props.webApplication().excludeContentsExtensions() == null
          ? Collections.emptySet()
          : props.webApplication().excludeContentsExtensions();
      final String[] excludeFileContentsFileExtensions = splitOnCommas(excludeContentsExtensions).toArray(new String[0]);

      for (String excludeFileContentsFileExtension : excludeFileContentsFileExtensions) {
        excludeFileContentsFileExtension = StringUtils.trim(excludeFileContentsFileExtension);
        // An entry without a dot gets one added in front, so "pdf" matches "report.pdf" but not
        // "mypdf". An entry such as "tar.gz" is used as given.
        if (excludeFileContentsFileExtension.indexOf('.') == -1) {
          excludeFileContentsFileExtension = "." + excludeFileContentsFileExtension;
        }

        if (StringUtils.isNotBlank(excludeFileContentsFileExtension) && StringUtils.endsWithIgnoreCase(origUri, excludeFileContentsFileExtension)) {
          return true;
        }
      }

      return false;
    } else {
      for (String includeFileContentsFileExtension : includeFileContentsFileExtensions) {
        includeFileContentsFileExtension = StringUtils.trim(includeFileContentsFileExtension);
        if (includeFileContentsFileExtension.indexOf('.') == -1) {
          includeFileContentsFileExtension = "." + includeFileContentsFileExtension;
        }

        if (StringUtils.isNotBlank(includeFileContentsFileExtension) && StringUtils.endsWithIgnoreCase(origUri, includeFileContentsFileExtension)) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * A null or non-positive size is never disallowed, and a negative limit turns that bound off.
   * With max 10000000 and min 100, a size of 12000000 or 50 is disallowed, while 5000 is allowed.
   */
  private boolean isFileSizeDisallowed(final Long fileSize) {
    final SharepointConfig.Properties props = config.properties();
    return fileSize != null && fileSize > 0 &&
        ((props.sizeLimitProperties().maxSizeBytes() > -1 && fileSize > props.sizeLimitProperties().maxSizeBytes()) ||
            (props.sizeLimitProperties().minSizeBytes() > -1 && fileSize < props.sizeLimitProperties().minSizeBytes()));
  }

  /**
   * Both conditions are needed: the content type name must contain "link" in any case, and the
   * fields must hold a link URL.
   */
  private boolean isLink(final String contentTypeName, final Map<String, Object> metadata) {
    return StringUtils.containsIgnoreCase(contentTypeName, "link") && metadata != null && metadata.containsKey("URL.Url_s");
  }

  /**
   * Null gives null. Otherwise each element is split on commas and the pieces keep their
   * whitespace, which the callers trim.
   */
  private List<String> splitOnCommas(final Set<String> extList) {
    if (extList == null) {
      return null;
    } else {
      final List<String> res = Lists.newArrayList();
      for (final String ext : extList) {
        Collections.addAll(res, ext.split(","));
      }

      return res;
    }
  }
}
