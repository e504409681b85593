/*
 * Dispatches a fetch input to the processor registered for its typed input class. process converts
 * the raw input through GsonModel.of and looks the processor up by canonical class name. If a
 * processor is found, the input goes to its startProcess. If none is found, process emits an error
 * for the input id and returns a new result.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processors.NotFoundInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorRunner {

  private static final Logger logger = LoggerFactory.getLogger(ProcessorRunner.class);

  private final Map<String, Provider<Processor>> processors;

  @Inject
  public ProcessorRunner(Map<String, Provider<Processor>> processors) {
    this.processors = processors;
  }

  private <T extends GsonModel.TypedInput> Processor<?> get(Class<T> klazz) {
    String className = klazz.getCanonicalName();
    // Removing AutoValue_ maps a generated class name back to the registered name; for example,
    // com.x.AutoValue_Foo becomes com.x.Foo.
    String noAuto = className.replace("AutoValue_", "");
    logger.trace("serialize clazz={} from={}", className, noAuto);
    // A name with no entry gives null; process then emits an error for the input.
    Provider<Processor> provider = processors.get(noAuto);
    return provider == null ? null : provider.get();
  }

  public FetchResult process(ContentFetcher.FetchContext ctx, FetchInput input) {
    GsonModel.TypedInput typedInput = GsonModel.of(input);
    String inputId = typedInput.inputId();
    String clazzSimpleName = typedInput.getClass().getSimpleName();
    logger.info("Fetching input.id={}, input.type={}", inputId, clazzSimpleName);
    logger.debug("Fetching input={}", typedInput);
    Processor<?> processor = get(typedInput.getClass());
    if (processor == null) {
      // A NotFoundInput carries its own error text, which is used instead of the generic message.
      String error = typedInput instanceof NotFoundInput
          ? ((NotFoundInput) typedInput).error()
          : "No processor for input type " + typedInput.getClass().getCanonicalName();
      ctx.newError(inputId).withError(error).emit();
      return ctx.newResult();
    }
    return processor.startProcess(ctx, typedInput);
  }
}
