package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.ixsadex.connector.plugins.s3.input.CheckpointInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles the checkpoint the initial processor left: it restarts the crawl with the initial input.
 */
@Slf4j
public class CheckpointProcessor extends Processor<CheckpointInput> {

  @Override
  public FetchResult process(final TypedEmitter ctx, final CheckpointInput input) {
    log.info("Process Checkpoint");

    ctx.emitCandidate(input::toInitialCandidate);
    return ctx.newResult();
  }
}
