package com.ixsadex.connector.plugins.gcs.fetcher.processors;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.ixsadex.connector.plugins.gcs.fetcher.validation.InputValidator;
import com.ixsadex.connector.plugins.gcs.inputs.BlobInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Emits a blob as content with its fields, or as a skip when it fails the regex (on its
 * "bucket/name" path), extension or size rules. The content is read when the host asks for it.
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
  public FetchResult process(TypedEmitter ctx, BlobInput input) {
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
        // The generation listed is the one read.
        return () -> Channels.newInputStream(
            storage.reader(BlobId.of(input.bucket(), input.name(), input.generation())));
      }
    };
  }
}
