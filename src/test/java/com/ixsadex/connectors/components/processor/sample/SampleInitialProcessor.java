/*
 * Handles the initial input by emitting three candidates, each bound for the content phase with
 * its typed input in metadata: ITEM, an OrphanInput, and one whose input type names a class that
 * does not exist. It then returns the context's result.
 */
package com.ixsadex.connectors.components.processor.sample;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public class SampleInitialProcessor extends Processor<InitialInput> {

  /**
   * 9_007_199_254_740_993 is 2^53 + 1, which no double holds exactly, so a trip through a
   * floating-point number would change it and ItemProcessor's equality check would fail.
   */
  public static final ItemInput ITEM = new ItemInput("item-1", 9_007_199_254_740_993L,
      ImmutableList.of("a", "b"), ImmutableMap.of("files", 41L, "folders", 2L));

  @Override
  public FetchResult process(TypedEmitter ctx, InitialInput input) {
    ctx.emitCandidate(() -> candidate(ITEM.inputId(), ITEM.toItemMetadata()));
    ctx.emitCandidate(() -> candidate("orphan", new OrphanInput().toItemMetadata()));
    // Writes the _input_type_ key by hand instead of through toItemMetadata, so this metadata
    // carries only the class name.
    ctx.emitCandidate(() -> candidate("lost", m -> m.setString("_input_type_", "com.example.NoSuchInput")));
    return ctx.newResult();
  }

  private static TypedCandidate candidate(String id, Consumer<MapBuilder> metadata) {
    return new TypedCandidate() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public String parentId() {
        return null;
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return metadata;
      }
    };
  }
}
