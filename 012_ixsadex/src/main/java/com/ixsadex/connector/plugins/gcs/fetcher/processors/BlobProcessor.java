package com.ixsadex.connector.plugins.gcs.fetcher.processors;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.ixsadex.connector.plugins.gcs.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.gcs.inputs.BlobInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Emits a blob as content with its fields, or as a skip when it fails the regex (on its
 * "bucket/name" path), extension or size rules. The content is read when the host asks for it.
 * The blob is read as the storage holds it now, as the input may be an earlier run's listing; a
 * blob that is gone is a delete.
 */
public class BlobProcessor extends Processor<BlobInput> {

  private final Storage storage;
  private final InputValidator validator;

  @Inject
  public BlobProcessor(Storage storage, InputValidator validator) {
    this.storage = storage;
    this.validator = validator;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, BlobInput listed) {
    Blob blob = storage.get(BlobId.of(listed.bucket(), listed.name()));
    if (blob == null) {
      ctx.emitDelete(() -> new TypedDelete() {
        @Override
        public String getId() {
          return listed.inputId();
        }

        @Override
        public Map<String, Object> query() {
          return null;
        }
      });
      return ctx.newResult();
    }
    BlobInput input = BlobInput.builder(blob).updateTime(blob.getUpdateTime()).size(blob.getSize()).build();
    // The checks run in order and stop at the first failure.
    Optional<Set<String>> failures = Stream.<Supplier<CheckerResult>>of(
            () -> validator.regexChecker(input::filePath),
            () -> validator.extensionChecker(input::name),
            () -> validator.sizeChecker(input::size))
        .map(Supplier::get)
        .map(CheckerResult::getFailedResult)
        .flatMap(Optional::stream)
        .map(FailedCheckerResult::getFailures)
        .findFirst();

    if (failures.isPresent()) {
      ctx.emitSkip(input, failures.get());
    } else {
      ctx.emitContent(() -> content(input));
    }
    return ctx.newResult();
  }

  private TypedContent content(BlobInput input) {
    return new TypedContent() {
      @Override
      public String getId() {
        return input.inputId();
      }

      @Override
      public String parentId() {
        return input.parentId();
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return input.toItemFields();
      }

      @Override
      public Supplier<InputStream> getInputStreamSupplier() {
        // The generation read is the one the storage held when the blob was fetched.
        return () -> Channels.newInputStream(
            storage.reader(BlobId.of(input.bucket(), input.name(), input.generation())));
      }
    };
  }
}
