/*
 * Handles one file change event according to its type. For index events it fetches fresh metadata
 * and builds a FileInput using the parent's cached collaborations. It emits a candidate only when
 * the file's ancestors lie within the validated boundaries. Delete events emit a delete by file ID
 * without calling the client, and any other type emits a skip with the reason. Every branch ends
 * by returning the emitter's result.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.box.client.FileClient;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.incremental.BoundariesValidator;
import com.ixsadex.connector.plugins.box.incremental.CollaborationsCache;
import com.ixsadex.connector.plugins.box.input.FileIncrementalInput;
import com.ixsadex.connector.plugins.box.input.FileInput;
import com.ixsadex.connector.plugins.box.response.File;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIncrementalProcessor extends Processor<FileIncrementalInput> {

    private static final Logger logger = LoggerFactory.getLogger(FileIncrementalProcessor.class);
    private final FileClient client;
    private final CollaborationsCache collaborationsCache;
    private final BoundariesValidator boundariesValidator;

    @Inject
    public FileIncrementalProcessor(FileClient client, CollaborationsCache collaborationsCache,
        BoundariesValidator boundariesValidator) {
        this.client = client;
        this.collaborationsCache = collaborationsCache;
        this.boundariesValidator = boundariesValidator;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, FileIncrementalInput input) {
        logger.info("Processing [{}] with file ID [{}]", input.eventType(), input.fileId());
        // PARTIAL_INDEX falls through to FULL_INDEX, so both event types take exactly the same
        // path.
        switch (input.eventType()) {
            case PARTIAL_INDEX:
            case FULL_INDEX:
                try {
                    final File file = client.getFileMetadata(input, input.fileId());
                    final FileInput fileInput =
                        file.toInput(input, input.parentId(), collaborationsCache.get(input, input.parentId()));

                    // A file outside the boundaries is only logged: no skip, error or candidate is
                    // emitted for it.
                    if (boundariesValidator.within(fileInput.ancestors())) {
                        ctx.emitCandidate(fileInput::toCandidate);
                    } else {
                        logger.info("Skipping event [{}] of file [{}] with ID [{}] because it's out of the boundaries",
                            input.eventType(), fileInput.relativePath(), fileInput.fileId());
                    }
                } catch (Exception e) {
                    logger.error("Error while getting metadata of file [{}]", input.fileId(), e);
                    ctx.emitError(input, e.getMessage());
                }
                break;
            case DELETE:
                // Only the file ID is needed, so a delete is emitted even for a file whose
                // metadata can no longer be fetched.
                ctx.emitDelete(InputHelper.createDelete(input.fileId()));
                break;
            default:
                // The message is built once and used both for the warning and for the skip reason.
                final String message = String.format("Skipping event type [%s] since it's not supported by this processor",
                    input.eventType().toString());
                logger.warn(message);
                ctx.emitSkip(() -> InputHelper.createSkip(input, message));
                break;
        }

        return ctx.newResult();
    }
}
