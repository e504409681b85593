/*
 * Base for the S3 inputs that adds a parent id to the typed input model. A default method wraps
 * any input as a "content" phase candidate.
 */
package com.ixsadex.connector.plugins.s3.input;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * Base interface for S3 inputs.
 */
public interface S3Input extends GsonModel.TypedInput {

  String parentId();

  /**
   * Reads id, parent and metadata from the passed input rather than from this, so implementors
   * pass themselves; isTransient is captured as given.
   */
  default TypedCandidate toCandidate(S3Input input, boolean isTransient) {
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

      @Override
      public boolean isTransient() {
        return isTransient;
      }
    };
  }

}
