/*
 * Immutable Lombok value for a checkpoint input that carries a nested InitialInput. Its builder
 * starts pre-filled with "checkpoint" ids and a fresh InitialInput. toCheckpoint and
 * toInitialCandidate turn it into two processor model objects, both aimed at the "content" phase.
 * The checkpoint uses this input's own id and metadata, while the candidate uses the nested
 * initial input's.
 */
package com.ixsadex.connector.plugins.s3.input;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class CheckpointInput implements S3Input {

  @NonNull String inputId;
  @NonNull String parentId;
  @NonNull InitialInput initialInput;

  public static CheckpointInputBuilder builder() {
    return new CheckpointInputBuilder()
        .inputId("checkpoint")
        .parentId("checkpoint")
        .initialInput(new InitialInput());
  }

  /**
   * The returned checkpoint reports a null parent and reads its id and metadata from the enclosing
   * input each time they are asked for.
   */
  public TypedCheckpoint toCheckpoint() {
    return new TypedCheckpoint() {

      @Override
      public String getId() {
        return CheckpointInput.this.inputId();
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
        return CheckpointInput.this.toItemMetadata();
      }
    };
  }

  /**
   * Uses the nested initial input, not this object's id, reports an empty-string parent rather
   * than null, and is always transient.
   */
  public TypedCandidate toInitialCandidate() {
    return new TypedCandidate() {

      @Override
      public String getId() {
        return initialInput.inputId();
      }

      @Override
      public String parentId() {
        return "";
      }

      @Override
      public String targetPhase() {
        return "content";
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return initialInput.toItemMetadata();
      }

      @Override
      public boolean isTransient() {
        return true;
      }
    };
  }
}
