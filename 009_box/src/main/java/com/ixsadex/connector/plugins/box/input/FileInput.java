/*
 * Value type for one file: id, name, extension and size, plus an optional description, timestamps
 * and tags. build sets inputId to the file id and runs the shared BaseBuilder steps for relative
 * path and ancestors, owner, shared link and permissions. It then calls autoBuild, and toCandidate
 * wraps the result through toCandidate(this).
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import java.util.List;

import javax.annotation.Nullable;

@AutoValue
public abstract class FileInput extends UserConnectionInput implements ItemInput {

  public abstract String fileId();

  public abstract String fileName();

  public abstract String fileExtension();

  public abstract long size();

  @Nullable
  public abstract String description();

  @Nullable
  public abstract Long contentCreatedAt();

  @Nullable
  public abstract Long contentModifiedAt();

  /**
   * Nullable, so a file can have no tag list at all, which is distinct from an empty list.
   */
  @Nullable
  public abstract ImmutableList<String> tags();

  @Override
  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_FileInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder extends ItemInput.BaseBuilder<Builder> {

    /**
     * Returns this as the concrete Builder type so that BaseBuilder methods can chain back to it.
     */
    public Builder getThis() {
      return this;
    }

    public abstract Builder inputId(String inputId);

    public abstract Builder fileId(String fileId);

    public abstract Builder fileName(String fileName);

    public abstract Builder fileExtension(String fileExtension);

    public abstract Builder size(long size);

    public abstract Builder description(String description);

    public abstract Builder contentCreatedAt(Long contentCreatedAt);

    public abstract Builder contentModifiedAt(Long contentModifiedAt);

    public abstract Builder tags(List<String> tags);

    abstract String fileId();

    abstract String fileName();

    abstract FileInput autoBuild();

    public FileInput build() {
      // inputId always becomes the file id, replacing any earlier value; fileId and fileName must
      // already be set because build reads both.
      inputId(fileId());
      // FolderInput's build passes "/" as the second argument where this one passes an empty
      // string; that is the only difference between the two calls.
      buildRelativePathAndAncestors(fileName(), "");
      buildOwner();
      buildSharedLink();
      buildPermissions();
      return autoBuild();
    }
  }
}
