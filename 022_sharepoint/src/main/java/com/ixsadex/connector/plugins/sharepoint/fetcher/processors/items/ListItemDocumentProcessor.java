/*
 * Emits a SharePoint list item as a metadata document, then hands its attachments on for crawling.
 * emitListItemDocument builds the fields once and emits the document. When the object-type
 * validator allows attachments, it collects attachment URLs either from SPListItemClient or from
 * the item's own attachment list. fetchAttachment then turns each URL into an AttachmentCrawlInput
 * for AttachmentSharedProcessor. Attachments reuse the item's field map and ACLs, so they are
 * filed under the item with the same permissions.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items;

import com.ixsadex.connector.plugins.sharepoint.client.SPListItemClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments.AttachmentSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.context.ListItemContext;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ObjectTypeValidator;
import com.ixsadex.connector.plugins.sharepoint.input.attachments.AttachmentCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemDocumentProcessor {

  private final AttachmentSharedProcessor attachmentProcessor;
  private final SPListItemClient itemClient;
  private final ObjectTypeValidator objectTypeValidator;
  private final ListItemSharedProcessor itemSharedProcessor;
  private final SharepointConfig config;

  @Inject
  public ListItemDocumentProcessor(final SPListItemClient itemClient,
                                   final ListItemSharedProcessor itemSharedProcessor,
                                   final AttachmentSharedProcessor attachmentProcessor,
                                   final ObjectTypeValidator objectTypeValidator,
                                   final SharepointConfig config) {
    this.attachmentProcessor = attachmentProcessor;
    this.itemClient = itemClient;
    this.objectTypeValidator = objectTypeValidator;
    this.itemSharedProcessor = itemSharedProcessor;
    this.config = config;
  }


  /**
   * Index a SP List Item document
   *
   * @param context     document related information
   * @param parentIds   document parent IDs
   * @param fetchAttachments whether the SP item should fetch the referenced attachments
   * @throws SharePointClientException
   */
  public void emitListItemDocument(final ListItemContext context, final List<String> parentIds, final boolean fetchAttachments) throws SharePointClientException {
    final ListItem listItem = context.listItem();
    final ListItemPageInput listItemPageInput = context.input();
    final String url = listItemPageInput.url(listItem);
    final Map<String, Object> metadata = itemSharedProcessor.buildFields(context, parentIds);

    // The item's SharePoint ID keys both the remote attachment lookup and each attachment input.
    final long itemId = listItem.spId();
    // emitDocument list
    context.emitter().emitDocument(() -> buildDocument(context, metadata));
    // The document is emitted before this check, so the item is indexed even when attachment
    // fetching is turned off.
    if (!objectTypeValidator.shouldFetchTypeAttachment()) {
      log.info("Attachments for item {} will not be retrieved", url);
      return;
    }

    // The remote lookup runs only when the caller asks for it and the item reports attachments. In
    // every other case, including fetchAttachments true with no attachments reported, the URLs
    // come from the item's attachments() list.
    if (fetchAttachments && listItem.hasAttachments()) {
      final List<String> attachments = requestAttachments(listItemPageInput.webInput().siteCollectionURL(), listItemPageInput.webInput().siteUrl(),
          listItemPageInput.listRelativePath(), itemId);
      fetchAttachment(context, itemId, metadata, attachments);
      return;
    }

    // Each URL is the web application value joined directly to the server-relative path, with no
    // separator added, so P and /x/f.txt give P/x/f.txt.
    final List<String> attachments = listItem.attachments()
        .stream()
        .map(attachment -> String.format("%s%s", listItemPageInput.webInput().webApplication(), attachment.serverRelativeUrl))
        .collect(Collectors.toList());
    fetchAttachment(context, itemId, metadata, attachments);
  }

  private List<String> requestAttachments(final String siteCollectionUrl, final String siteUrl, final String serverRelativeUrl, final long itemId)
      throws SharePointClientException {

    // The list's relative path is passed as the server-relative URL argument.
    return itemClient.getListItemAttachments(siteCollectionUrl, siteUrl, serverRelativeUrl, itemId);
  }

  /**
   * An empty list emits nothing. Each attachment gets its own crawl input, which carries the
   * parent item ID, the item's field map and the same ACLs as the item document.
   */
  public void fetchAttachment(final ListItemContext context, final long itemId,
                              final Map<String, Object> metadata, final List<String> attachments) {
    attachments.stream()
        .forEach(attachment -> {
          // Starts from the page input, so each attachment inherits the list and web location of
          // its item.
          final AttachmentCrawlInput attachmentCrawlInput = AttachmentCrawlInput.builder(context.input())
              .itemId(itemId)
              .metadata(metadata)
              .attachmentUrl(attachment)
              .permissions(SharepointUtil.buildAcls(config, context.currentInheritsRolesFrom()))
              .build();

          attachmentProcessor.emitAttachment(context.emitter(), attachmentCrawlInput);
        });
  }

  /**
   * Built lazily inside the emitter's supplier, and the field map given to it is the same one
   * passed to the attachment inputs.
   */
  private TypedDocument buildDocument(final ListItemContext itemContext, final Map<String, Object> metadata) {
    final ListItemPageInput input = itemContext.input();
    return TypedDocumentBuilder.builder().id(input.buildDocumentId(itemContext.itemId()))
        .parentId(input.parentId())
        .acls(SharepointUtil.buildAcls(config, itemContext.currentInheritsRolesFrom()))
        .fields(c -> c.merge(metadata))
        .metadata(input.toItemMetadata())
        .build();
  }
}
