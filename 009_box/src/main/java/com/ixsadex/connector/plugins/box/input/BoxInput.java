/*
 * Inputs that have a parent id, with a default that wraps any BoxInput as a content-phase
 * TypedCandidate whose id, parent and metadata come from inputId, parentId and toItemMetadata.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface BoxInput extends GsonModel.TypedInput {

  String parentId();

  /**
   * Reads from the passed input, not from this, on every call; implementers pass themselves, as in
   * toCandidate(this).
   */
  default TypedCandidate toCandidate(BoxInput input) {
    return new TypedCandidate() {
      @Override
      public String getId() {
        return input.inputId();
      }

      @Override
      public String parentId() {
        return input.parentId();
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }
    };
  }
}
