/*
 * A processor for ItemInput that emits one document carrying the candidate's id, a single
 * sameInput field, and the input re-serialised as metadata.
 */
package com.ixsadex.connectors.components.processor.sample.nested;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.builder.TypedDocumentBuilder;
import com.ixsadex.connectors.components.processor.sample.ItemInput;
import com.ixsadex.connectors.components.processor.sample.SampleInitialProcessor;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Map;

/** Emits the input it was handed back, as a document whose fields say what came back. */
public class ItemProcessor extends Processor<ItemInput> {

  @Override
  public FetchResult process(TypedEmitter ctx, ItemInput input) {
    ctx.emitDocument(() -> TypedDocumentBuilder.builder()
        .id(input.inputId())
        .fields(m -> m.merge(Map.of("sameInput", input.equals(SampleInitialProcessor.ITEM))))
        .metadata(input.toItemMetadata())
        .build());
    return ctx.newResult();
  }
}
