/*
 * Describes a path within an SMB share to be processed, carrying URI metadata, a parent id and
 * share ACLs. Its builder forms an input id from server, share, path and a random suffix before
 * running the checked build. toCandidate exposes the input as a content-phase candidate.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.util.function.Consumer;

@GenerateTypeAdapter
@AutoValue
public abstract class PathInput implements GsonModel.TypedInput {

  public static Builder builder() {
    return new AutoValue_PathInput.Builder();
  }

  public abstract URIMetadata uriMetadata();

  public abstract String parentId();

  public abstract ShareAclsMetadata shareAclsMetadata();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder uriMetadata(URIMetadata uriMetadata);
    public abstract Builder parentId(String parentId);
    public abstract Builder shareAclsMetadata(ShareAclsMetadata shareAcls);
    abstract Builder inputId(String inputId);
    abstract URIMetadata uriMetadata();

    abstract PathInput autoBuild();

    public PathInput build() {
      String id = String.format("path-smb://%s/%s/%s-%s",
          uriMetadata().server(),
          uriMetadata().share(),
          uriMetadata().path(),
          ModelGenerator.randomId()
      );
      inputId(id);
      return autoBuild();
    }
  }

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  TypedCandidate toCandidate(final PathInput input) {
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
