/*
 * Handles one folder change event. Index events re-read the folder's current metadata, attach the
 * cached value for its parent, and emit it as a candidate only when its ancestor chain passes the
 * boundaries check. Delete events emit a delete by folder ID, and any other event type becomes a
 * skip. Every branch ends in the emitter's result, so a failure is reported as an emitted error
 * rather than thrown.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.incremental.BoundariesValidator;
import com.ixsadex.connector.plugins.box.incremental.CollaborationsCache;
import com.ixsadex.connector.plugins.box.input.FolderIncrementalInput;
import com.ixsadex.connector.plugins.box.input.FolderInput;
import com.ixsadex.connector.plugins.box.response.Folder;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderIncrementalProcessor extends Processor<FolderIncrementalInput> {
  private static final Logger logger = LoggerFactory.getLogger(FolderIncrementalProcessor.class);

  private final FolderClient client;
  private final CollaborationsCache collaborationsCache;
  private final BoundariesValidator boundariesValidator;

  @Inject
  public FolderIncrementalProcessor(
      final FolderClient client,
      final CollaborationsCache collaborationsCache,
      final BoundariesValidator boundariesValidator
  ) {
    this.client = client;
    this.collaborationsCache = collaborationsCache;
    this.boundariesValidator = boundariesValidator;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final FolderIncrementalInput input) {
    logger.info("Processing [{}] with folder ID [{}]", input.eventType(), input.folderId());
    switch (input.eventType()) {
      // PARTIAL_INDEX and FULL_INDEX share one path: both fetch the folder fresh instead of
      // relying on data carried by the event.
      case PARTIAL_INDEX:
      case FULL_INDEX:
        try {
          final Folder folder = client.getFolderMetadata(input, input.folderId());
          // The event's parent ID serves both as the new input's parent and as the collaborations
          // cache key, so the cache lookup is for the parent, not for the folder itself.
          final FolderInput folderInput = folder.toInput(input, input.parentId(), collaborationsCache.get(input, input.parentId()));
          // A folder outside the boundaries is logged and dropped, with nothing emitted for it: no
          // candidate, skip or error.
          if (boundariesValidator.within(folderInput.ancestors())) {
            ctx.emitCandidate(folderInput::toCandidate);
          } else {
            logger.info("Skipping event [{}] of folder [{}] with ID [{}] because it's out of the boundaries",
                input.eventType(), folderInput.relativePath(), folderInput.folderId());
          }
        } catch (final Exception e) {
          logger.error("Error while getting collaborations of folder [{}]", input.folderId(), e);
          ctx.emitError(input, e.getMessage());
        }
        break;
      case DELETE:
        // This branch needs no API call, so the delete does not depend on the folder still being
        // fetchable.
        ctx.emitDelete(InputHelper.createDelete(input.folderId()));
        break;
      default:
        final String message = String.format("Skipping event type [%s] since it's not supported by this processor", input.eventType().toString());
        logger.warn(message);
        ctx.emitSkip(() -> InputHelper.createSkip(input, message));
        break;
    }

    return ctx.newResult();
  }
}
