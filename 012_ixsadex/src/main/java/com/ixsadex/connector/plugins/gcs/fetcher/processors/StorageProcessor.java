/*
 * Emits one candidate for each bucket the injected storage client lists, and each candidate
 * carries only the bucket's name. A listing failure is logged and emitted as an error on the
 * storage input instead of being thrown, and a result is returned either way.
 */
package com.ixsadex.connector.plugins.gcs.fetcher.processors;

import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.ixsadex.connector.plugins.gcs.inputs.BucketInput;
import com.ixsadex.connector.plugins.gcs.inputs.StorageInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the project's buckets (every page) and emits one candidate per bucket.
 */
public class StorageProcessor extends Processor<StorageInput> {

  private static final Logger logger = LoggerFactory.getLogger(StorageProcessor.class);

  private final Storage storage;

  @Inject
  public StorageProcessor(Storage storage) {
    this.storage = storage;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, StorageInput input) {
    try {
      // iterateAll fetches later pages only when it needs them, so a failure on a later page
      // reaches the catch after the buckets of earlier pages were already emitted.
      for (Bucket bucket : storage.list().iterateAll()) {
        BucketInput bucketInput = new BucketInput(bucket.getName());
        ctx.emitCandidate(bucketInput::toCandidate);
      }
    } catch (StorageException e) {
      logger.error("Error while listing the buckets", e);
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }
}
