/*
 * Handles one folder entry in a bucket, using a step passed to ChainedContinueSupplier.chained.
 * The step first emits a listing request for the folder's key as a prefix, so the folder's
 * children are discovered. Only when folder-metadata indexing is enabled does it then fetch the
 * folder's own metadata and emit it as a document if it is newer than the recorded time. An
 * unchanged folder becomes a skip, a missing folder becomes a delete and any other S3 error
 * becomes an error event. Events go to the TypedEmitter, and process returns what it collected.
 */
package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.client.delegate.ObjectDelegate;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connector.plugins.s3.helper.InputHelper;
import com.ixsadex.connector.plugins.s3.input.FolderInput;
import com.ixsadex.connector.plugins.s3.input.PaginationInput;
import com.ixsadex.connector.plugins.s3.response.Folder;
import com.ixsadex.connector.plugins.s3.response.MetadataHelper;
import com.ixsadex.connector.plugins.s3.response.ObjectMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FolderProcessor extends Processor<FolderInput> {

    /**
     * Source of folder metadata lookups; its S3Exception failures are sorted into delete or error
     * in emitFolder.
     */
    private final ObjectDelegate delegate;

    /**
     * Read on every call for indexFolderMetadata and enableStrayContentDeletion.
     */
    private final S3Config.Properties properties;

    @Inject
    public FolderProcessor(ObjectDelegate delegate, S3Config config) {
        this.delegate = delegate;
        this.properties = config.properties();
    }

    @Override
    public FetchResult process(final TypedEmitter ctx, final FolderInput input) {

        // Pagination is emitted before the metadata check, so child listing does not depend on
        // whether the folder itself is indexed, skipped or failed.
        ChainedContinueSupplier.chained(() -> {

            // Emit a pagination event to find child objects
            emitPagination(ctx, input);

            // Index folder metadata (optional)
            if (Boolean.TRUE.equals(properties.documentsConfig().indexFolderMetadata())) {
                // Boolean.TRUE.equals treats a null flag as disabled, so only an explicit true
                // reaches here.
                emitFolder(ctx, input);
            } else {
                ctx.emitSkip(input, "indexFolderMetadata flag disabled");
            }

            return false;
        });

        // Returns whatever the emitter gathered: candidates, documents, skips, deletes or errors.
        return ctx.newResult();
    }

    /**
     * The request carries the bucket and uses the folder key as the prefix, with no continuation
     * token set.
     */
    private void emitPagination(TypedEmitter ctx, FolderInput input) {

        // Folder pagination events do not include the lastModify field
        PaginationInput paginationInput = PaginationInput.builder()
                .bucketName(input.bucketName())
                .prefix(input.objectKey())
                .build();

        ctx.emitCandidate(paginationInput::toCandidate);
    }

    /**
     * Timestamps are compared in epoch milliseconds with a strict greater-than. For example, a
     * stored lastModified of 1000 and an S3 value of 1500 reindex the folder, while 1500 against
     * 1500 skips it.
     */
    private void emitFolder(TypedEmitter ctx, FolderInput input) {
        try {

            // Get S3 folder metadata
            ObjectMetadata metadata = delegate.getObjectMetadata(input.bucketName(), input.objectKey());
            String objectKey = input.objectKey();

            // If the folder lastModified time has changed then index it
            long currentLastModified = metadata.response.lastModified().toEpochMilli();
            if (currentLastModified > input.lastModified()) {

                log.info("Folder [{}] new/modified changed, reindexing", objectKey);

                // Create content metadata
                Folder folder = Folder.create(
                        input.bucketName(),
                        objectKey,
                        metadata.response.lastModified().toEpochMilli(),
                        metadata.response.contentType(),
                        MetadataHelper.buildMetadata(metadata),
                        properties.enableStrayContentDeletion()
                );

                // A fresh input replaces the old timestamp with the one just read and takes the
                // stray-deletion flag from the current config. document() draws its metadata,
                // fields and parent id from it.
                FolderInput updatedInput = FolderInput.builder()
                        .parentId(input.parentId())
                        .bucketName(input.bucketName())
                        .objectKey(objectKey)
                        .lastModified(currentLastModified)
                        .enableStrayContentDeletion(properties.enableStrayContentDeletion())
                        .build();

                // The supplier builds the document from the folder and the updated input.
                ctx.emitDocument(() -> document(folder, updatedInput));

            } else {

                log.info("Folder [{}] has not changed, no actions required", objectKey);
                ctx.emitSkip(input, "Folder was unmodified");
            }

        } catch (S3Exception e) {

            // Folder was deleted
            if (InputHelper.DELETE_OBJECT_PREDICATE.test(e)) {

                // DELETE_OBJECT_PREDICATE decides which S3 failures mean the folder is gone. The
                // delete is keyed by the object key, the same value document() uses as the id.
                log.info("Folder [{}] was not found, deleting it", input.objectKey());
                ctx.emitDelete(InputHelper.createDelete(input.objectKey()));
            } else {
                // Any other S3 failure is logged with its stack trace and reported against the
                // original input with only the message.
                log.error("Error while getting metadata of folder [{}]", input.objectKey(), e);
                ctx.emitError(input, e.getMessage());
            }
        }
    }

    /**
     * Wraps the folder as a TypedDocument whose id is the folder's object key and whose parent
     * comes from the input.
     */
    private TypedDocument document(Folder folder, FolderInput input) {

        return new TypedDocument() {

            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return input.toItemFields(folder, folder.additionalMetadata);
            }

            @Override
            public String parentId() {
                return input.parentId();
            }

            @Override
            public String getId() {
                return folder.objectKey;
            }
        };
    }
}
