/*
 * Turns a bucket input into one candidate per blob by walking the bucket listing page by page
 * through the injected storage client. Each candidate is built from the blob together with its
 * update time and size. A listing failure is not thrown: it is logged and emitted as an error on
 * the bucket input, and the result is returned either way, so the fetch ends normally.
 */
package com.ixsadex.connector.plugins.gcs.fetcher.processors;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.ixsadex.connector.plugins.gcs.inputs.BlobInput;
import com.ixsadex.connector.plugins.gcs.inputs.BucketInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists a bucket page by page and emits one candidate per blob.
 */
public class BucketProcessor extends Processor<BucketInput> {

  private static final Logger logger = LoggerFactory.getLogger(BucketProcessor.class);

  private final Storage storage;

  @Inject
  public BucketProcessor(Storage storage) {
    this.storage = storage;
  }

  @Override
  public FetchResult process(TypedEmitter ctx, BucketInput input) {
    try {
      // The loop ends when getNextPage returns null, which the client library does after the last
      // page.
      for (Page<Blob> page = storage.list(input.bucketName()); page != null; page = page.getNextPage()) {
        for (Blob blob : page.getValues()) {
          BlobInput blobInput = BlobInput.builder(blob)
              .updateTime(blob.getUpdateTime())
              .size(blob.getSize())
              .build();
          ctx.emitCandidate(blobInput::toCandidate);
        }
      }
    } catch (StorageException e) {
      logger.error("Error while listing bucket [{}]", input.bucketName(), e);
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }
}
