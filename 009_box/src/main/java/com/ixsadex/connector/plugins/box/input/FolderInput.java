/*
 * Value type for one folder with an id and an optional name. build gives folder "0" the fixed
 * relative path "/0/" and derives the path and ancestors from the name for every other folder. It
 * then runs the owner, shared link and permissions steps before autoBuild.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import javax.annotation.Nullable;

@AutoValue
public abstract class FolderInput extends UserConnectionInput implements ItemInput {

  public abstract String folderId();

  @Nullable
  public abstract String folderName();

  @Override
  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_FolderInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder extends ItemInput.BaseBuilder<Builder> {

    public Builder getThis() {
      return this;
    }

    public abstract Builder inputId(String inputId);

    public abstract Builder folderId(String folderId);

    public abstract Builder folderName(String folderName);

    abstract String inputId();

    abstract String folderId();

    abstract String folderName();

    abstract FolderInput autoBuild();

    public FolderInput build() {
      // folderId must be set first; for any id other than "0", folderName is read and passed to
      // buildRelativePathAndAncestors together with "/".
      if (folderId().equals("0")) {
        relativePath("/0/");
      } else {
        buildRelativePathAndAncestors(folderName(), "/");
      }
      buildOwner();
      buildSharedLink();
      buildPermissions();
      return autoBuild();
    }
  }
}
