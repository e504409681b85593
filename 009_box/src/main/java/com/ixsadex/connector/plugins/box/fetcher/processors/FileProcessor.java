/*
 * Turns one FileInput into indexed content, but only after a chain of checks. The checks run in
 * order: download permission, relative-path regex, file-name extension, then size.
 * ChainedContinueSupplier runs each step only while every earlier step returned true, so the first
 * false stops the chain before indexing. ACLs are resolved before content is emitted, while the
 * file bytes are fetched lazily through a supplier inside the content.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.box.client.FileClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.connector.plugins.box.fetcher.validation.InputValidatorEmitter;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.input.FileInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessor extends Processor<FileInput> {

    private static final Logger logger = LoggerFactory.getLogger(FileProcessor.class);
    private final FileClient client;
    private final InputValidatorEmitter validator;

    @Inject
    public FileProcessor(final FileClient client, final InputValidatorEmitter validator) {
        this.client = client;
        this.validator = validator;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, FileInput input) {
        // The order matters: the permission and validator checks come before indexFile, so a file
        // rejected by any of them never triggers a collaborations fetch or a download.
        ChainedContinueSupplier.chained(() -> canDownload(ctx, input))
            .ifContinue(() -> validator.regexChecker(ctx, input, input::relativePath))
            .ifContinue(() -> validator.extensionChecker(ctx, input, input::fileName))
            .ifContinue(() -> validator.sizeChecker(ctx, input, input::size))
            .ifContinue(() -> indexFile(ctx, input));
        return ctx.newResult();
    }

    /**
     * This returns input.canDownload(), so the chain stops in exactly the case where this method
     * emitted its skip.
     */
    private boolean canDownload(TypedEmitter ctx, FileInput input) {
        if (!input.canDownload()) {
            ctx.emitSkip(
                () -> InputHelper.createSkip(input, String.format("File [%s] of user [%s] cannot be downloaded",
                    input.relativePath(), input.userPrincipal())));
        }
        return input.canDownload();
    }

    /**
     * This always returns false because it is the last link of the chain, and nothing reads its
     * result.
     */
    private boolean indexFile(TypedEmitter ctx, FileInput input) {
        try {
            // ACLs are computed eagerly. If the collaborations fetch throws, no content is emitted
            // for the file, only an error.
            final Set<String> acls = getAcls(input);
            ctx.emitContent(() -> content(input, acls));

        } catch (BoxException e) {
            ctx.emitError(input, e.getMessage());
            logger.error("Error while getting collaborations of file: [{}] with user [{}]", input.fileId(), input.userId(),
                e);
        }

        return false;
    }

    private Set<String> getAcls(FileInput input) throws BoxException {
        // A file with its own collaborations gets ACLs from a client call using the user ID.
        // Otherwise it inherits the parent's ACLs as they stand.
        if (input.hasCollaborations()) {
            return InputHelper.collaborationsToACLs(client.getFileCollaborations(input, input.fileId()), input.userId());
        } else {
            return input.parentAcls();
        }
    }

    /**
     * Wraps the input as TypedContent. Metadata, fields, parent ID and ID all delegate to the
     * input, and the ACLs are the set already resolved by indexFile.
     */
    private TypedContent content(FileInput input, Set<String> acls) {
        return new TypedContent() {
            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return input.toItemFields();
            }

            @Override
            public String parentId() {
                return input.parentId();
            }

            @Override
            public Supplier<InputStream> getInputStreamSupplier() {
                // The download happens only when the supplier's get() is called, which is outside
                // indexFile's try. Supplier cannot throw a checked exception, so a BoxException is
                // rethrown as BoxRuntimeException, keeping its message and error code.
                return () -> {
                    try {
                        return client.downloadFile(input, input.fileId());
                    } catch (BoxException e) {
                        throw BoxRuntimeException.builder()
                            .exception(e)
                            .message(e.getMessage())
                            .errorCode(e.errorCode())
                            .build();
                    }
                };
            }

            @Override
            public String getId() {
                return input.fileId();
            }

            @Override
            public List<String> acls() {
                // Each call builds a new list from the set, with its elements in the set's
                // iteration order.
                return acls.stream().collect(Collectors.toList());
            }
        };
    }

}
