/*
 * Resolves whether a path candidate is a folder or a file. It looks up the disk share for the path
 * and asks whether a folder exists there. If so, it emits a folder candidate. If not, it emits a
 * file candidate without checking that the file exists. Both candidates copy the URI, parent id
 * and share ACLs and start with a zero timestamp. If the share lookup or the folder check fails,
 * an error is emitted and no candidate is produced.
 */
package com.ixsadex.connector.plugins.smb.fetcher.processors;

import com.ixsadex.connector.plugins.smb.clients.DiskShareEntry;
import com.ixsadex.connector.plugins.smb.clients.ShareEntryClient;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.inputs.FileInput;
import com.ixsadex.connector.plugins.smb.inputs.FolderInput;
import com.ixsadex.connector.plugins.smb.inputs.PathInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathProcessor extends Processor<PathInput> {
    private static final Logger logger = LoggerFactory.getLogger(PathProcessor.class);

    private final ShareEntryClient client;

    @Inject
    public PathProcessor(ShareEntryClient client) {
        this.client = client;
    }

    @Override
    public FetchResult process(TypedEmitter emitter, PathInput input) {
        Optional<DiskShareEntry> diskShare = getDiskShare(emitter, input);

        // The folder check runs first. The file candidate is emitted only when emitFolder returns
        // true, meaning no folder exists at the path.
        diskShare.ifPresent(entry -> ChainedContinueSupplier.chained(() -> emitFolder(emitter, entry, input))
            .ifContinue(() -> emitFile(emitter, input)));

        return emitter.newResult();
    }

    private boolean emitFolder(TypedEmitter emitter, DiskShareEntry entry, PathInput input) {
        logger.info("Emitting folder={} candidate", input.uriMetadata());

        try {
            // Returning true lets the chain fall through to the file branch. That branch catches
            // files, and also paths that no longer exist, which the file processor later turns
            // into deletes.
            if (!entry.folderExists()) {
                return true;
            }

            emitter.emitCandidate(() -> FolderInput.builder()
                .uriMetadata(input.uriMetadata())
                .parentId(input.parentId())
                .shareAclsMetadata(input.shareAclsMetadata())
                .modified(0L)
                .build()
                .toCandidate());
        } catch (SmbException ex) {
            logger.error("Problem checking the path {}", input.inputId(), ex);

            emitter.emitError(input, ex.getMessage());
        }

        // False stops the chain after a folder candidate or an error, so no file candidate follows
        // either one.
        return false;
    }

    private boolean emitFile(TypedEmitter emitter, PathInput input) {
        logger.debug("Emitting file={} candidate", input.uriMetadata());

        // No existence check happens here; the file processor checks existence itself and emits a
        // delete for a missing file.
        emitter.emitCandidate(() -> FileInput.builder()
            .uriMetadata(input.uriMetadata())
            .parentId(input.parentId())
            .shareAclsMetadata(input.shareAclsMetadata())
            .modified(0L)
            .build()
            .toCandidate());

        // This is the last step, so the constant false only ends the chain.
        return false;
    }

    /**
     * If the lookup fails, the emitted error is the only output for this path.
     */
    private Optional<DiskShareEntry> getDiskShare(TypedEmitter emitter, PathInput input) {
        try {
            return Optional.of(client.getDiskShare(input.uriMetadata()));
        } catch (SmbException e) {
            logger.error("Problem getting the share manager to process input={}", input.inputId(), e);

            emitter.emitError(input, e.getMessage());
        }

        return Optional.empty();
    }
}
