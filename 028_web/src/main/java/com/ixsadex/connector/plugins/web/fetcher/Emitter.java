/*
 * Wraps the FetchContext builders used to emit deletes, errors, content, candidates and skips.
 * Errors, content and skips are stamped with a lastEmitted time in epoch seconds. Content emits
 * are counted in one AtomicInteger shared by all callers of an instance and are refused once
 * maxItems from limitDocumentsConfig is reached. For failed fetches, emitErrorOrDelete keeps a
 * per-document failureAllowance count in metadata and turns an error into a delete once that count
 * runs out.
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

@Slf4j
public class Emitter {

  private final WebConfig config;
  private final AtomicInteger emitCounter = new AtomicInteger();
  
  public static final String FAILURE_ALLOWANCE = "failureAllowance";
  public static final String ERROR = "error";
  public static final String LAST_EMITTED = "lastEmitted";

  @Inject
  public Emitter(WebConfig config) {
    this.config = config;
  }


  public void emitDelete(ContentFetcher.FetchContext context) {
    context.newDelete().emit();
  }


  public void emitError(ContentFetcher.FetchContext context, String id, final String message, Map<String, Object> metadata) {
    // Writes into the caller's map, so the map passed in must be mutable; emitErrorOrDelete always
    // passes a fresh HashMap.
    metadata.put(LAST_EMITTED, getLastEmitted());
    metadata.put(ERROR, message);
    context.newError(id, message).metadata(m -> m.merge(metadata)).emit();
  }


  public void emitErrorOrDelete(ContentFetcher.FetchContext context, final FetchInput input, String message) {

    Integer deleteErrorsAfter = this.config.properties().recrawlRulesConfig().deleteErrorsAfter();
    logger.info("deleteErrorsAfter {}", deleteErrorsAfter);
    if(deleteErrorsAfter < 0) {
      emitError(context, input.getId(), message, new HashMap<>());
      return;
    }

    // Copied so the input's metadata is left untouched and the carried-over failureAllowance can
    // be rewritten.
    Map<String, Object> metadata = new HashMap<>(input.getMetadata());
    int counter = deleteErrorsAfter;
    if(metadata.containsKey(FAILURE_ALLOWANCE)) {
      // Going through String.valueOf accepts the stored count whether it comes back as a number or
      // as text.
      String failureAllowanceStr = String.valueOf(metadata.get(FAILURE_ALLOWANCE));
      counter = Integer.parseInt(failureAllowanceStr);
    }
    counter--;
    metadata.put(FAILURE_ALLOWANCE, counter);

    logger.info("Failure allowance counter {}", counter);
    // if we've reached the failure allowance, delete the document
    if(counter > -1) {
      emitError(context, input.getId(), message, metadata);
    } else {
      logger.info("Removing doc id {} due to fetch error ", input.getId());
      emitDelete(context);
    }

  }


  public void emitContent(ContentFetcher.FetchContext context,
      String id,
      InputStream is,
      Map<String, Object> fields,
      Map<String, Object> metadata) {
    try {

      // The check and the increment share one lock, so two threads cannot both pass the check on
      // the last free slot; with maxItems 2 and a count of 1, only one of them gets through.
      synchronized (emitCounter) {
        if (isLimitReached()) {
          logger.warn("Content id {} is not emitted due to max items limit", id);
          return;
        }

        emitCounter.incrementAndGet();
      }
      long lastEmitted = getLastEmitted();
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


  public void emitCandidate(ContentFetcher.FetchContext context, String id) {
    logger.info("Emitting candidate {}", id);
    context.newCandidate(id).emit();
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
    // Any negative maxItems disables the limit; with 0, no content is ever emitted.
    return this.config.properties().limitDocumentsConfig().maxItems() > -1 
        && emitCounter.get() >= this.config.properties().limitDocumentsConfig().maxItems();
  }


  private long getLastEmitted() {
    // Epoch seconds, not milliseconds.
    return System.currentTimeMillis() / 1000;
  }

}
