/*
 * Emits one storage candidate, built with no arguments, and returns the result. The initial input
 * is not read, and no error is ever emitted.
 */
package com.ixsadex.connector.plugins.gcs.fetcher.processors;

import com.ixsadex.connector.plugins.gcs.inputs.StorageInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

/**
 * Starts a crawl with the storage, whose buckets are listed next.
 */
public class InitialProcessor extends Processor<InitialInput> {

  @Override
  public FetchResult process(TypedEmitter ctx, InitialInput input) {
    StorageInput storageInput = new StorageInput();
    ctx.emitCandidate(storageInput::toCandidate);
    return ctx.newResult();
  }
}
