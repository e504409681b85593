/*
 * Describes one folder on an SMB share as a serializable input, with URI metadata, modification
 * time, parent id and share ACLs. Building derives the input id from server, share and path under
 * a folder-specific scheme, so the id cannot collide with a file id for the same location.
 * isModified checks for change against a current ContextMetadata, and toCandidate exposes the
 * input as a content-phase candidate.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.smb.metadata.ContextMetadata;
import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ryanharter.auto.value.gson.GenerateTypeAdapter;

import java.util.function.Consumer;

@GenerateTypeAdapter
@AutoValue
public abstract class FolderInput implements GsonModel.TypedInput {
  public static Builder builder() {
    return new AutoValue_FolderInput.Builder();
  }

  public abstract URIMetadata uriMetadata();

  public abstract long modified();

  public abstract String parentId();

  public abstract ShareAclsMetadata shareAclsMetadata();

  /**
   * Leaves out the server and joins share and path after a slash; share "docs" with path "reports"
   * gives "/docs/reports".
   */
  public String absolutePath() {
    return String.format("/%s/%s", uriMetadata().share(), uriMetadata().path());
  }

  /**
   * Reports a change if the current time is later than the stored one, or else if the ACL sets
   * differ; a current time earlier than the stored one alone does not count.
   */
  public boolean isModified(ContextMetadata currentContext) {
    if (currentContext.lastModified() > modified()) {
      return true;
    } else if (!currentContext.shareAcls().equals(shareAclsMetadata())) {
      return true;
    } else {
      return false;
    }
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder uriMetadata(URIMetadata uriMetadata);
    public abstract Builder modified(long modified);
    public abstract Builder parentId(String parentId);
    public abstract Builder shareAclsMetadata(ShareAclsMetadata shareAcls);
    abstract Builder inputId(String inputId);
    abstract URIMetadata uriMetadata();

    abstract FolderInput autoBuild();

    public FolderInput build() {
      String id = String.format("folder-smb://%s/%s/%s",
          uriMetadata().server(),
          uriMetadata().share(),
          uriMetadata().path()
      );
      inputId(id);
      return autoBuild();
    }
  }

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  TypedCandidate toCandidate(final FolderInput input) {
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
        return false;
      }

    };
  }

}
