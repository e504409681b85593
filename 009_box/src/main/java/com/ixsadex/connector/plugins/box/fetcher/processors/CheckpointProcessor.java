/*
 * Turns a returned checkpoint back into event reading. The checkpoint's creation time and stream
 * position are copied into a new events input, which is emitted as a candidate so that the next
 * read goes on from that position.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.input.CheckpointInput;
import com.ixsadex.connector.plugins.box.input.EventsInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

/**
 * A checkpoint handed back on the next crawl starts reading the events from where it stopped.
 */
public class CheckpointProcessor extends Processor<CheckpointInput> {

  @Override
  public FetchResult process(final TypedEmitter ctx, final CheckpointInput input) {
    final EventsInput eventsInput = EventsInput.builder()
        .createdAfter(input.createdAfter())
        .streamPosition(input.streamPosition())
        .build();
    // Passed as a method reference, so the candidate is built only when the emitter asks for it.
    ctx.emitCandidate(eventsInput::toCandidate);
    return ctx.newResult();
  }
}
