/*
 * Turns a GroupInput into an access-control record whose ID, metadata and fields come straight
 * from the input, emitted through a supplier; it makes no API calls and emits no errors itself.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.input.GroupInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public class GroupProcessor extends Processor<GroupInput> {

  @Override
  public FetchResult process(final TypedEmitter ctx, GroupInput input) {
    ctx.emitAccessControl(() -> accessControl(input));
    return ctx.newResult();
  }

  /**
   * This anonymous TypedAccessControl reads the input on each call rather than copying values up
   * front.
   */
  private TypedAccessControl accessControl(final GroupInput input) {
    return new TypedAccessControl() {
      @Override
      public String getId() {
        return input.groupId();
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return input.toItemFields();
      }
    };
  }
}
