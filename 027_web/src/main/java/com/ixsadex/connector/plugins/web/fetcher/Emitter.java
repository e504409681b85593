/*
 * Wraps the fetch context's builders to emit content, error, delete and skip results. Content,
 * error and skip results carry a lastEmitted time in epoch seconds. Content emits are capped by a
 * per-instance counter checked against maxItems. Repeated fetch errors on a document count down a
 * failureAllowance metadata value until the document is deleted instead of reported.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Emitter utility class taking care of emitting content, delete or error for a fetched document
 */
@Slf4j
public class Emitter {
    private final WebConfig config;
    /**
     * Shared by all threads using this instance; it is only ever incremented, so maxItems bounds
     * content emits over the Emitter's whole lifetime.
     */
    private final AtomicInteger emitCounter = new AtomicInteger();
    public static final String FAILURE_ALLOWANCE = "failureAllowance";
    public static final String ERROR = "error";
    public static final String LAST_EMITTED = "lastEmitted";

    @Inject
    public Emitter(WebConfig config) {
        this.config = config;
    }

    public void emitDelete(ContentFetcher.FetchContext context) {
        context.newDelete()
                .emit();
    }

    public void emitError(ContentFetcher.FetchContext context, String id, String message, Map<String, Object> metadata) {
        // Writes into the caller's map, so callers pass a map they own; emitErrorOrDelete passes
        // either a fresh map or its own copy.
        metadata.put(LAST_EMITTED, getLastEmitted());
        metadata.put(ERROR, message);

        context.newError(id, message)
                .metadata(m -> m.merge(metadata))
                .emit();
    }

    public void emitErrorOrDelete(ContentFetcher.FetchContext context, FetchInput input, String message) {
        Integer deleteErrorsAfter = config.properties().recrawlRulesConfig().deleteErrorsAfter();
        log.info("deleteErrorsAfter {}", deleteErrorsAfter);

        // A negative deleteErrorsAfter turns deletion off: the error goes out with empty metadata,
        // so no allowance is stored or counted.
        if (deleteErrorsAfter < 0) {
            emitError(context, input.getId(), message, new HashMap<>());
            return;
        }

        Map<String, Object> metadata = new HashMap<>(input.getMetadata());
        // The allowance carried in the input's metadata wins over the config value.
        // Integer.parseInt(String.valueOf(...)) reads back a number or its string form. Example
        // with deleteErrorsAfter 2: failures store 1, then 0 (both emitted as errors), and the
        // third computes -1 and deletes. With 0, the first failure deletes.
        int counter = deleteErrorsAfter;
        if (metadata.containsKey(FAILURE_ALLOWANCE)) {
            counter = Integer.parseInt(String.valueOf(metadata.get(FAILURE_ALLOWANCE)));
        }
        --counter;
        metadata.put(FAILURE_ALLOWANCE, counter);

        log.info("Failure allowance counter {}", counter);

        if (counter > -1) {
            emitError(context, input.getId(), message, metadata);
        } else {
            log.info("Removing doc id {} due to fetch error ", input.getId());
            emitDelete(context);
        }
    }

    public void emitContent(ContentFetcher.FetchContext context, InputStream is, Map<String, Object> fields, Map<String, Object> metadata) {
        try {
            String id = (String) fields.get("id");
            // The check and the increment share one lock, so two threads at count maxItems-1
            // cannot both pass and overshoot the cap.
            synchronized (emitCounter) {
                if (isLimitReached()) {
                    log.warn("Content id {} is not emitted due to max items limit", id);
                    return;
                }
                emitCounter.incrementAndGet();
            }
            long lastEmitted = getLastEmitted();
            // Copied so the caller's map is not changed by adding lastEmitted.
            Map<String, Object> finalMetadata = new HashMap<>(metadata);
            finalMetadata.put(LAST_EMITTED, lastEmitted);

            context.newContent(id, is)
                    .fields(m -> m.merge(fields))
                    .metadata(m -> m.merge(finalMetadata))
                    .emit();
        } catch (ContentEmitException e) {
            throw new WebConnectorException("Could not emit content stream", e);
        }

    }

    public void emitSkip(ContentFetcher.FetchContext context) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put(LAST_EMITTED, getLastEmitted());

        context.newSkip()
                .addCondition("")
                .metadata(m -> m.merge(metadata))
                .emit();
    }

    public boolean isLimitReached() {
        // A negative maxItems means unlimited. Example: with maxItems 10, after ten emits the
        // counter is 10, 10 >= 10 holds, and later content is skipped.
        return config.properties().limitDocumentsConfig().maxItems() > -1
                && emitCounter.get() >= config.properties().limitDocumentsConfig().maxItems();
    }

    private long getLastEmitted() {
        return System.currentTimeMillis() / 1000; // time in secs
    }
}
