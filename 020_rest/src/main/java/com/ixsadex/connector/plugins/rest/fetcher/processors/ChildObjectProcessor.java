/*
 * Turns a ChildObjectInput into an ObjectDocument built from that input and emits it, without
 * making any request.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors;

import com.ixsadex.connector.plugins.rest.fetcher.document.ObjectDocument;
import com.ixsadex.connector.plugins.rest.input.ChildObjectInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChildObjectProcessor extends Processor<ChildObjectInput> {

  public ChildObjectProcessor() {
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final ChildObjectInput input){

      ctx.emitDocument(() -> ObjectDocument.builder(input).build());
    return ctx.newResult();
  }
}
