/*
 * Value type holding a createdAfter value and a stream position, which toCheckpoint exposes as a
 * content-phase TypedCheckpoint with no parent. build fixes inputId to "checkpoint" before
 * autoBuild, so every instance shares that id. The inputId setter is package-private, so outside
 * callers cannot set it at all.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

@AutoValue
public abstract class CheckpointInput implements GsonModel.TypedInput {

  public abstract String createdAfter();

  public abstract String streamPosition();

  /**
   * The anonymous checkpoint reads inputId and toItemMetadata from the enclosing instance on each
   * call, and its parentId is always null.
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

  public static Builder builder() {
    return new AutoValue_CheckpointInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {
    abstract Builder inputId(String inputId);

    public abstract Builder createdAfter(String createdAfter);

    public abstract Builder streamPosition(String streamPosition);

    abstract CheckpointInput autoBuild();

    /**
     * Overwrites any earlier inputId with the constant just before autoBuild validates and
     * constructs the instance.
     */
    public CheckpointInput build() {
      inputId("checkpoint");
      return autoBuild();
    }
  }
}
