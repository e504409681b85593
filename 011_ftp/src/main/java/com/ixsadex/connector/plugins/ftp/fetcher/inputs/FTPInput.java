package com.ixsadex.connector.plugins.ftp.fetcher.inputs;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * Base interface for the FTP inputs.
 */
public interface FTPInput extends GsonModel.TypedInput {

  String parentId();

  /**
   * Wraps the given input as a candidate for the "content" phase, with the input (and its type) as
   * metadata.
   */
  default TypedCandidate toCandidate(FTPInput input, boolean isTransient) {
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
