/*
 * Base class for processors that each handle one kind of typed input. startProcess wraps the fetch
 * context in a TypedEmitter, casts the input to the subclass's type and calls process. Any
 * exception is logged and reported as an error for the input id, and a new result from the context
 * is returned.
 */
package com.ixsadex.connectors.components.processor;

import com.google.common.reflect.TypeToken;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Processor<T extends GsonModel.TypedInput> {
  private static final Logger logger = LoggerFactory.getLogger(Processor.class);

  /**
   * The anonymous subclass captures T from the concrete subclass, so the cast in startProcess
   * targets that class.
   */
  private final TypeToken<T> type = new TypeToken<T>(getClass()) {};

  public Class<T> getProcessorType() {
    return (Class<T>) type.getRawType();
  }

  public abstract FetchResult process(TypedEmitter ctx, T input);

  FetchResult startProcess(ContentFetcher.FetchContext ctx, GsonModel.TypedInput input) {
    try {
      return process(new TypedEmitter(ctx), getProcessorType().cast(input));
    } catch (Exception ex) {
      logger.warn("Triggering the safeguard error for inputId={}.", input.inputId(), ex);
      ctx.newError(input.inputId()).withError(ex.getMessage()).emit();
      return ctx.newResult();
    }
  }
}
