/*
 * Processes one file input. It runs the regex and extension checks on the key, reads the object's
 * metadata, applies the size check, and then emits content, a skip, a delete or an error. Content
 * is emitted only when the stored modification time is newer than the input's. The emitted item
 * carries a rebuilt input and a stream supplier that downloads only when it is invoked.
 */
package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.ixsadex.connector.plugins.s3.client.delegate.ObjectDelegate;
import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.fetcher.validation.InputValidatorEmitter;
import com.ixsadex.connector.plugins.s3.helper.InputHelper;
import com.ixsadex.connector.plugins.s3.input.FileInput;
import com.ixsadex.connector.plugins.s3.response.File;
import com.ixsadex.connector.plugins.s3.response.MetadataHelper;
import com.ixsadex.connector.plugins.s3.response.ObjectMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessor extends Processor<FileInput> {

  private static final Logger logger = LoggerFactory.getLogger(FileProcessor.class);

  private final ObjectDelegate delegate;
  private final InputValidatorEmitter validator;

  @Inject
  public FileProcessor(ObjectDelegate delegate, InputValidatorEmitter validator) {
    this.delegate = delegate;
    this.validator = validator;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, FileInput input) {

    // The metadata step is chained after the two key checks through ifContinue. Each check gets
    // the emitter, the input and a getter for the key.
    ChainedContinueSupplier.chained(() -> validator.regexChecker(ctx, input, input::objectKey))
        .ifContinue(() -> validator.extensionChecker(ctx, input, input::objectKey))
        .ifContinue(() -> {
          try {
            ObjectMetadata metadata = delegate.getObjectMetadata(input.bucketName(), input.objectKey());
            // The size check is given contentLength from the metadata, and the document is
            // considered only when the check returns true.
            if(validator.sizeChecker(ctx, input, metadata.response.contentLength())) {
              emitDocument(ctx, input, metadata);
            }
          } catch (S3Exception e) {
            // When the exception matches the predicate, which is logged as the file not being
            // found, a delete built from the key is emitted instead of an error.
            if (InputHelper.DELETE_OBJECT_PREDICATE.test(e)) {
              logger.info("File [{}] was not found, deleting it", input.objectKey());
              ctx.emitDelete(InputHelper.createDelete(input.objectKey()));
            } else {
              logger.error("Error while getting metadata of file [{}]", input.objectKey(), e);
              ctx.emitError(input, e.getMessage());
            }
          }
          // This last step returns false whatever the outcome, because its result has already been
          // emitted on ctx.
          return false;
        });

    return ctx.newResult();
  }

  private void emitDocument(TypedEmitter ctx, FileInput input, ObjectMetadata metadata) {

    String objectKey = input.objectKey();

    long currentLastModified = metadata.response.lastModified().toEpochMilli();

    // The comparison is strict. With an input lastModified of 0, a metadata time of 5000 emits
    // content, while equal times such as 5000 and 5000 emit a skip.
    if (currentLastModified > input.lastModified()) {

      logger.info("File [{}] new/modified, ", objectKey);

      File file = File.create(input.bucketName(),
          objectKey,
          metadata.response.lastModified().toEpochMilli(),
          metadata.response.contentType(),
          metadata.response.contentLength(),
          MetadataHelper.buildMetadata(metadata),
          input.enableStrayContentDeletion());

      // The rebuilt input stores the current time, so a later pass that carries it skips the file
      // until S3 reports a newer time.
      FileInput updatedInput = FileInput.builder()
          .parentId(input.parentId())
          .bucketName(input.bucketName())
          .objectKey(objectKey)
          .lastModified(currentLastModified)
          .enableStrayContentDeletion(input.enableStrayContentDeletion()).build();

      // Content is passed as a supplier, so the TypedContent is built only when the emitter calls
      // it.
      ctx.emitContent(() -> document(updatedInput, file));

    } else {
      logger.info("File [{}] has not changed, no actions required", objectKey);
      ctx.emitSkip(input, "File was unmodified");
    }

  }

  private TypedContent document(FileInput input, File file) {
    return new TypedContent() {
      @Override
      public Consumer<MapBuilder> fields() {
        return input.toItemFields(file, file.additionalMetadata);
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }

      @Override
      public String parentId() {
        return input.parentId();
      }

      @Override
      public Supplier<InputStream> getInputStreamSupplier() {
        // The download happens only when this supplier is invoked. An S3Exception is rethrown
        // through S3ExceptionBuilder as a runtime exception that keeps its cause, message and
        // error code.
        return () -> {
          try {
            return delegate.download(input.bucketName(), input.objectKey());
          } catch (S3Exception e) {
            throw S3ExceptionBuilder.builder()
                .throwable(e)
                .message(e.getMessage())
                .errorCode(e.errorCode())
                .buildRuntimeException();
          }
        };
      }

      @Override
      public String getId() {
        return input.inputId();
      }
    };
  }

}
