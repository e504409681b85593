/*
 * Checkpoint value with a creation string. toCheckpoint() wraps it as a TypedCheckpoint whose id
 * is the input id, with no parent, target phase "content" and metadata from toItemMetadata().
 */
package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

@AutoValue
public abstract class CheckpointInput implements GsonModel.TypedInput {

  public abstract String created();

  public TypedCheckpoint toCheckpoint() {

    return new TypedCheckpoint() {
      @Override
      public String getId() {
        return inputId();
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
        return toItemMetadata();
      }
    };
  }

  public static Builder builder() {
    return new AutoValue_CheckpointInput.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    abstract Builder inputId(String inputId);

    public abstract Builder created(String created);

    abstract CheckpointInput autoBuild();

    public CheckpointInput build() {
      // This runs on every build, so each CheckpointInput built this way has inputId "checkpoint",
      // and only created can be reported missing.
      this.inputId("checkpoint");
      return autoBuild();
    }
  }
}
