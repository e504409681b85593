/*
 * Describes a whole SMB share as an input, with URI metadata, a parent id and an optional list of
 * paths within it. Building forms an id from server and share plus a random suffix. toCandidate
 * exposes the input as a content-phase candidate.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.smb.inject.Nullable;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.util.List;
import java.util.function.Consumer;

@GenerateTypeAdapter
@AutoValue
public abstract class ShareInput implements GsonModel.TypedInput {

  public static Builder builder() {
    return new AutoValue_ShareInput.Builder();
  }

  public abstract URIMetadata uriMetadata();

  public abstract String parentId();

  /**
   * May be null, meaning no paths were given; the builder neither requires nor checks it.
   */
  @Nullable
  public abstract List<String> paths();

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder uriMetadata(URIMetadata uriMetadata);
    public abstract Builder parentId(String parentId);
    public abstract Builder paths(List<String> paths);
    abstract Builder inputId(String inputId);
    abstract URIMetadata uriMetadata();

    abstract ShareInput autoBuild();

    public ShareInput build() {
      String id = String.format("share-smb://%s/%s-%s",
          uriMetadata().server(),
          uriMetadata().share(),
          ModelGenerator.randomId()
      );
      inputId(id);
      return autoBuild();
    }
  }

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  TypedCandidate toCandidate(final ShareInput input) {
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
