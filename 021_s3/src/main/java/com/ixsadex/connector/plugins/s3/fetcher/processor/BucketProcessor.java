/*
 * Turns a bucket input into a single pagination candidate for the configured bucket, so listing
 * starts from the bucket root. The fields of the incoming input are never read.
 */
package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.config.S3Application;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.input.BucketInput;
import com.ixsadex.connector.plugins.s3.input.PaginationInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

public class BucketProcessor extends Processor<BucketInput> {

  private final S3Application application;

  @Inject
  BucketProcessor(S3Config config) {
    // The bucket name is read once from config, at construction.
    this.application = config.properties().application();
  }

  @Override
  public FetchResult process(TypedEmitter ctx, BucketInput input) {
    // An empty prefix puts no restriction on keys, so pagination starts at the top of the bucket.
    PaginationInput paginationInput = PaginationInput.builder()
        .bucketName(application.bucketName())
        .prefix("")
        .build();

    ctx.emitCandidate(paginationInput::toCandidate);
    return ctx.newResult();
  }
}
