/*
 * Handles one file input. It first runs the regex and extension filters on the absolute path. It
 * then resolves the file entry on the share and emits a delete if the file is gone. Otherwise it
 * checks the size and compares the current last-modified time and share ACLs with those carried by
 * the input. Changed files are emitted as lazily built content with fields, allow ACLs and merged
 * deny ACLs; unchanged ones are emitted as skips. Share client failures never escape: each is
 * logged and emitted as an error against the input.
 */
package com.ixsadex.connector.plugins.smb.fetcher.processors;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.connector.plugins.smb.clients.EntryMetadata;
import com.ixsadex.connector.plugins.smb.clients.FileDiskEntry;
import com.ixsadex.connector.plugins.smb.clients.RemoteProtocolClient;
import com.ixsadex.connector.plugins.smb.clients.ShareEntryClient;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.fetcher.processors.emitters.InputValidatorEmitter;
import com.ixsadex.connector.plugins.smb.inputs.FileInput;
import com.ixsadex.connector.plugins.smb.metadata.ContextMetadata;
import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessor extends Processor<FileInput> {
    private static final Logger logger = LoggerFactory.getLogger(FileProcessor.class);

    private final ShareEntryClient sharedClient;

    private final RemoteProtocolClient remoteClient;

    private final InputValidatorEmitter validator;

    @Inject
    public FileProcessor(ShareEntryClient sharedClient, RemoteProtocolClient remoteClient, InputValidatorEmitter validator) {
        this.sharedClient = sharedClient;
        this.remoteClient = remoteClient;
        this.validator = validator;
    }

    @Override
    public FetchResult process(TypedEmitter emitter, FileInput input) {
        // Each step returns a boolean and later steps sit behind ifContinue, so a filter that
        // rejects the path keeps the file from being fetched at all. The result is taken from the
        // emitter, not from the chain.
        ChainedContinueSupplier.chained(() -> validator.regexChecker(emitter, input, input::absolutePath))
            .ifContinue(() -> validator.extensionChecker(emitter, input, input::absolutePath))
            .ifContinue(() -> processFile(emitter, input));

        return emitter.newResult();
    }

    /**
     * Resolves the entry, then runs the existence check before the content step. If the lookup
     * fails, the Optional is empty and only the error that getFileEntry already emitted remains.
     */
    private boolean processFile(TypedEmitter emitter, FileInput input) {
        Optional<FileDiskEntry> file = getFileEntry(emitter, input);
        file.ifPresent(f -> ChainedContinueSupplier.chained(() -> emitDeletion(emitter, f, input))
            .ifContinue(() -> processFile(emitter, f, input)));

        // This is the last link of the outer chain, so the constant false only marks that nothing
        // follows.
        return false;
    }

    /**
     * Returns false only when the size check rejects the file. Every other path, including a
     * caught share error, returns true after emitting content, a skip or an error.
     */
    private boolean processFile(TypedEmitter emitter, FileDiskEntry file, FileInput input) {
        try {
            EntryMetadata metadata = file.getFileMetadata();

            if (!validator.sizeChecker(emitter, input, metadata::getLength)) {
                return false;
            }

            // Share ACLs are read before the modification check because they are part of the state
            // compared by isModified. An ACL change on the share can therefore trigger re-emission
            // even when the file time is the same.
            ShareAclsMetadata currentShareAcls = getShareAcl(input);

            ContextMetadata current = ContextMetadata.builder()
                .lastModified(metadata.getLastModified())
                .shareAcls(currentShareAcls)
                .build();

            if (input.isModified(current)) {
                // The emitted input carries the fresh timestamp and share ACLs, replacing whatever
                // the candidate held (for example the 0L timestamp set by the path processor).
                // Only the URI and parent id are copied over from the old input.
                FileInput updatedInput = FileInput.builder()
                    .uriMetadata(input.uriMetadata())
                    .parentId(input.parentId())
                    .modified(metadata.getLastModified())
                    .shareAclsMetadata(currentShareAcls)
                    .build();

                logger.debug("Emitting file={} content", input.inputId());

                // The supplier defers building the content object, which includes opening the
                // input stream, to the emitter.
                emitter.emitContent(() -> content(updatedInput, file, metadata));
            } else {
                logger.info("Skipping unmodified file={}", input.inputId());

                emitter.emitSkip(input, "not_modified");
            }
        } catch (SmbException e) {
            logger.error("Problem fetching the file {}", input.inputId(), e);

            emitter.emitError(input, e.getMessage());
        }

        return true;
    }

    /**
     * True means the file exists and processing should go on. False follows either a delete
     * emission or a caught error, and either one stops the chain.
     */
    private boolean emitDeletion(TypedEmitter emitter, FileDiskEntry file, FileInput input) {
        try {
            if (file.fileExists()) {
                return true;
            }

            logger.info("The file={} was deleted, removing from index.", input.inputId());

            // The delete is keyed only by the input id, through the query built in delete().
            emitter.emitDelete(() -> delete(input));
        } catch (SmbException e) {
            logger.error("Problem checking the file the file {}", input.inputId(), e);

            emitter.emitError(input, e.getMessage());
        }

        return false;
    }

    /**
     * An empty result after an emitted error lets the caller skip all further work for this input.
     */
    private Optional<FileDiskEntry> getFileEntry(TypedEmitter emitter, FileInput input) {
        try {
            return Optional.of(sharedClient.getFile(input.uriMetadata()));
        } catch (SmbException e) {
            logger.error("Problem getting the file manager to process input={}", input.inputId(), e);

            emitter.emitError(input, e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Unlike the folder processor, a failure here never emits an error and never stops the file.
     * It falls back to the ACLs inherited from the parent input, or to empty ACLs when the input
     * carries none.
     */
    private ShareAclsMetadata getShareAcl(FileInput input) {
        try {
            return remoteClient.shareAcl(input.uriMetadata());
        } catch (SmbException ex) {
            logger.warn("Problem getting acls from input={}, {} - using share acls from parent, continuing ...", input.inputId(), ex.getMessage());
            return Optional.ofNullable(input.shareAclsMetadata()).orElseGet(ShareAclsMetadata::empty);
        }
    }

    private TypedDelete delete(FileInput input) {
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
     * Builds the item lazily. Its fields, ACLs and stream all come from the updated input and the
     * metadata read in processFile, so no second metadata call is made.
     */
    private TypedContent content(FileInput input, FileDiskEntry file, EntryMetadata metadata) {
        return new TypedContent() {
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
            public Supplier<InputStream> getInputStreamSupplier() {
                return file.getInputStream();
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
                // The allowed share ACLs are copied into a list under this field name; the deny
                // side is handled in denyAcls instead.
                fields.put("_lw_share_acl_ss", new ArrayList<>(input.shareAclsMetadata().allowShareAcl()));

                return input.toItemFields(fields);
            }

            @Override
            public List<String> acls() {
                return new ArrayList<>(metadata.getAllowAcls());
            }

            @Override
            public List<String> denyAcls() {
                // The entry deny set and the share deny ACLs are combined in one set, so
                // duplicates collapse. For example, entry {A, B} plus share {B, C} yields three
                // entries.
                Set<String> totalDeny = metadata.getDenyAcls();
                totalDeny.addAll(input.shareAclsMetadata().denyShareAcl());

                return new ArrayList<>(totalDeny);
            }
        };
    }
}
