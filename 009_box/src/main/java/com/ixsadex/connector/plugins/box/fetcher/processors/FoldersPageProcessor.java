/*
 * Lists one page of a folder's children as the page's user and emits each file or folder as an
 * ItemInput candidate carrying the parent's ACLs. If the response has a next marker, it emits
 * another FolderPageInput for the same folder, user and ACLs, so the following page is fetched by
 * a later call. A listing failure emits an error and no children.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.FolderPageInput;
import com.ixsadex.connector.plugins.box.input.ItemInput;
import com.ixsadex.connector.plugins.box.response.Item;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoldersPageProcessor extends Processor<FolderPageInput> {
  private static final Logger logger = LoggerFactory.getLogger(FoldersPageProcessor.class);
  private final FolderClient client;

  @Inject
  public FoldersPageProcessor(
      final FolderClient client
  ) {
    this.client = client;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final FolderPageInput input) {
    logger.info("Getting children of folder: [{}] with user: [{}]", input.folderId(), input.userPrincipal());
    try {
      // nextMarker is unset on the first page built by FolderProcessor and set on the pages
      // emitted below.
      final PaginatedMarkerResponse<Item> response = client.listFolderChildren(input, input.folderId(), input.nextMarker());
      response.entries.forEach(item -> {
        // A type other than file or folder (such as a web link) deserializes to null and is left out.
        if (item == null) {
          return;
        }
        // Children receive the page's parentAcls as they are; FolderProcessor later decides, per
        // folder, whether to replace them from collaborations.
        final ItemInput itemInput = item.toInput(input, input.folderId(), input.parentAcls());
        ctx.emitCandidate(itemInput::toCandidate);
      });
      if (response.hasNextMarker()) {
        // Every field except the marker is copied from the current page, so each following page
        // keeps the same folder, user and ACLs.
        final FolderPageInput folderPageInput = FolderPageInput.builder()
            .folderId(input.folderId())
            .userId(input.userId())
            .userPrincipal(input.userPrincipal())
            .parentAcls(input.parentAcls())
            .nextMarker(response.nextMarker)
            .build();
        ctx.emitCandidate(folderPageInput::toCandidate);
      }
    } catch (BoxException e) {
      ctx.emitError(input, e.getMessage());
      logger.error("Error while listing children of folder: [{}] with user [{}]", input.folderId(), input.userId(), e);
    }

    return ctx.newResult();
  }
}
