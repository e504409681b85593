/*
 * Handles one folder input. It resolves the folder entry and its current share ACLs, and emits a
 * delete if the folder is gone. For a changed folder it emits one path candidate per child,
 * carrying the share and server and this folder's ACLs, and then may emit the folder itself as a
 * document. Unchanged folders are skipped. When security is enabled, a failure to read share ACLs
 * is reported as an error and stops the input. Otherwise processing goes on with empty ACLs. Share
 * errors are logged and emitted per input rather than thrown.
 */
package com.ixsadex.connector.plugins.smb.fetcher.processors;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.smb.clients.EntryMetadata;
import com.ixsadex.connector.plugins.smb.clients.FolderDiskEntry;
import com.ixsadex.connector.plugins.smb.clients.RemoteProtocolClient;
import com.ixsadex.connector.plugins.smb.clients.ShareEntryClient;
import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.fetcher.processors.emitters.InputValidatorEmitter;
import com.ixsadex.connector.plugins.smb.inputs.FolderInput;
import com.ixsadex.connector.plugins.smb.inputs.PathInput;
import com.ixsadex.connector.plugins.smb.metadata.ContextMetadata;
import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderProcessor extends Processor<FolderInput> {
    private static final Logger logger = LoggerFactory.getLogger(FolderProcessor.class);

    private final WindowsShareConfig config;

    private final ShareEntryClient sharedClient;

    private final RemoteProtocolClient remoteClient;

    private final InputValidatorEmitter validator;

    @Inject
    public FolderProcessor(WindowsShareConfig config, ShareEntryClient sharedClient,
                           RemoteProtocolClient remoteClient, InputValidatorEmitter validator) {
        this.config = config;
        this.sharedClient = sharedClient;
        this.remoteClient = remoteClient;
        this.validator = validator;
    }

    @Override
    public FetchResult process(TypedEmitter emitter, FolderInput input) {
        // If the folder lookup fails, its error has already been emitted and nothing else runs.
        Optional<FolderDiskEntry> folder = getFolderEntry(emitter, input);

        folder.ifPresent(f -> {
            // An empty Optional here means the ACL read failed while security was enabled. The
            // existence check and the processing both sit inside ifPresent, so neither runs in
            // that case.
            Optional<ShareAclsMetadata> sharedCurrentShareAcls = getShareAcl(emitter, input);

            sharedCurrentShareAcls.ifPresent(acl -> ChainedContinueSupplier.chained(() -> emitDeletion(emitter, f, input))
                .ifContinue(() -> processFolder(emitter, f, input, acl)));
        });

        return emitter.newResult();
    }

    /**
     * The constant false ends the chain, since this is its last step.
     */
    private boolean processFolder(TypedEmitter emitter, FolderDiskEntry folder, FolderInput input, ShareAclsMetadata currentShareAcls) {
        try {
            EntryMetadata metadata = folder.getFolderMetadata();

            ContextMetadata current = ContextMetadata.builder()
                .lastModified(metadata.getLastModified())
                .shareAcls(currentShareAcls)
                .build();

            // Both the folder time and the share ACLs feed the comparison, so a changed share ACL
            // also causes the children to be re-emitted.
            if (input.isModified(current)) {
                List<String> children = folder.getChildren();

                logger.info("Emitting folder={} - children size={}", input.inputId(), children.size());

                // Each child becomes a PathInput rather than a file or folder input, because its
                // type is not known yet. The path processor decides that later, and the child
                // inherits this folder's share ACLs.
                children.forEach(child -> {
                    URIMetadata newPath = URIMetadata.builder()
                        .path(child)
                        .share(input.uriMetadata().share())
                        .server(input.uriMetadata().server())
                        .build();

                    logger.info("Emitting path={}", newPath);

                    // The parent id is this folder's input id, which links each child back to the
                    // folder.
                    emitter.emitCandidate(() -> PathInput.builder()
                        .uriMetadata(newPath)
                        .parentId(input.inputId())
                        .shareAclsMetadata(currentShareAcls)
                        .build()
                        .toCandidate());
                });

                // Runs only after every child candidate has been emitted, and only on the modified
                // branch.
                emitFolderDocument(emitter, input, metadata, currentShareAcls);
            } else {
                logger.info("Skipping unmodified folder={}", input.inputId());

                emitter.emitSkip(input, "not_modified");
            }
        } catch (SmbException ex) {
            logger.error("Problem fetching the folder {}", input.inputId(), ex);

            emitter.emitError(input, ex.getMessage());
        }

        return false;
    }

    private void emitFolderDocument(TypedEmitter emitter, FolderInput input, EntryMetadata metadata, ShareAclsMetadata currentShareAcls) {
        // With folder metadata indexing turned off, the folder still gets a skip, but its children
        // have already been emitted above.
        if (!config.properties().limitDocument().indexFolderMetadata()) {
            emitter.emitSkip(input, "Skip folder indexation");
        } else if (validator.regexChecker(emitter, input, input::absolutePath)) {
            logger.debug("Emitting folder={} as document", input.inputId());

            // Rebuilt with the current timestamp and share ACLs so that the document reflects the
            // state just compared.
            FolderInput updatedInput = FolderInput.builder()
                .uriMetadata(input.uriMetadata())
                .parentId(input.parentId())
                .modified(metadata.getLastModified())
                .shareAclsMetadata(currentShareAcls)
                .build();

            emitter.emitDocument(() -> document(updatedInput, metadata));
        }
    }

    /**
     * True means the folder exists and processing continues. False follows either a delete
     * emission or a caught error.
     */
    private boolean emitDeletion(TypedEmitter emitter, FolderDiskEntry folder, FolderInput input) {
        try {
            if (folder.folderExists()) {
                return true;
            }

            logger.info("The folder={} was deleted removing from index.", input.inputId());

            emitter.emitDelete(() -> delete(input));
        } catch (SmbException e) {
            logger.error("Problem checking the folder {}", input.inputId(), e);

            emitter.emitError(input, e.getMessage());
        }

        return false;
    }

    private Optional<FolderDiskEntry> getFolderEntry(TypedEmitter emitter, FolderInput input) {
        try {
            return Optional.of(sharedClient.getFolder(input.uriMetadata()));
        } catch (SmbException ex) {
            logger.error("Problem getting the folder manager to process input={}", input.inputId(), ex);

            emitter.emitError(input, ex.getMessage());
        }

        return Optional.empty();
    }

    private Optional<ShareAclsMetadata> getShareAcl(TypedEmitter emitter, FolderInput input) {
        try {
            return Optional.of(remoteClient.shareAcl(input.uriMetadata()));
        } catch (SmbException ex) {
            // Boolean.TRUE.equals treats a null setting as disabled, so a null leads to the
            // warning and the empty-ACL fallback.
            if (Boolean.TRUE.equals(config.properties().security().enabled())) {
                logger.error("Problem getting acls from input={}", input.inputId(), ex);

                emitter.emitError(input, ex.getMessage());
            } else {
                logger.warn("Problem getting acls from input={}, {} - security trimming disabled, continuing ...", input.inputId(), ex.getMessage());

                // Empty ACLs let the folder be processed when security trimming is off.
                return Optional.of(ShareAclsMetadata.empty());
            }
        }

        // Reached only after the error branch, and it signals the caller to stop this input.
        return Optional.empty();
    }

    private TypedDelete delete(FolderInput input) {
        return new TypedDelete() {
            @Override
            public Map<String, Object> query() {
                return ImmutableMap.<String, Object>builder()
                    .put("id", input.inputId())
                    .build();
            }

            @Override
            public String getId() {
                return input.inputId();
            }
        };
    }

    /**
     * Same field and ACL layout as the file content, but the document carries no input stream.
     */
    private TypedDocument document(FolderInput input, EntryMetadata metadata) {
        return new TypedDocument() {
            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }

            @Override
            public String parentId() {
                return input.parentId();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return buildFields();
            }

            @Override
            public String getId() {
                return input.inputId();
            }

            private Consumer<MapBuilder> buildFields() {
                Map<String, Object> fields = new HashMap<>();

                fields.put("size", metadata.getLength());
                fields.put("name", metadata.getName());
                fields.put("hidden", metadata.isHidden());
                fields.put("modified", metadata.getLastModified());
                fields.put("path", input.uriMetadata().path());
                fields.put("server", input.uriMetadata().server());
                fields.put("share", input.uriMetadata().share());
                fields.put("_lw_share_acl_ss", new ArrayList<>(input.shareAclsMetadata().allowShareAcl()));

                return input.toItemFields(fields);
            }

            @Override
            public List<String> acls() {
                return new ArrayList<>(metadata.getAllowAcls());
            }

            @Override
            public List<String> denyAcls() {
                // Merges entry deny ACLs with share deny ACLs into one set, so a principal that
                // both deny it appears once.
                Set<String> totalDeny = metadata.getDenyAcls();
                totalDeny.addAll(input.shareAclsMetadata().denyShareAcl());

                return new ArrayList<>(totalDeny);
            }
        };
    }
}
