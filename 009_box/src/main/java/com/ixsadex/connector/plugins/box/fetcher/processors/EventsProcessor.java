/*
 * Reads event logs starting from the input's stream position and created-after bound. It reduces
 * them and emits the relevant ones, then emits a checkpoint so the next run can resume from the
 * latest stream position. If the fetch throws a BoxException, an error for the input is emitted
 * instead of a checkpoint. Either way, the emitter's result is returned.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.box.client.EventClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.CheckpointInput;
import com.ixsadex.connector.plugins.box.input.EventsInput;
import com.ixsadex.connector.plugins.box.request.EventIterableRequest;
import com.ixsadex.connectors.components.events.EventsReducer;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsProcessor extends Processor<EventsInput> {

    private static final Logger logger = LoggerFactory.getLogger(EventsProcessor.class);
    private final EventClient client;

    @Inject
    public EventsProcessor(EventClient client) {
        this.client = client;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, EventsInput input) {
        try {
            final EventIterableRequest iterable = client.getEventLogs(input.streamPosition(), input.createdAfter());
            // The reducer consumes the request's iterator here, and the latest stream position is
            // read from the same request only afterwards.
            EventsReducer.create()
                .reduceEvents(iterable.iterator())
                .emitRelevantEvents(ctx);

            // The created-after bound is copied unchanged from the input, so between checkpoints
            // only the stream position moves.
            final CheckpointInput checkpointInput = CheckpointInput.builder()
                .createdAfter(input.createdAfter())
                .streamPosition(iterable.getLatestStreamPosition())
                .build();

            // This is reached only when fetching and reducing did not throw a BoxException, so a
            // failed run emits no checkpoint.
            ctx.emitCheckpoint(checkpointInput::toCheckpoint);
        } catch (BoxException e) {
            logger.error("Error while getting events", e);
            ctx.emitError(input, e.getMessage());
        }

        return ctx.newResult();
    }
}
