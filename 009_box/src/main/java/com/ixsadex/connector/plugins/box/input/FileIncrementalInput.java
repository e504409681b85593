/*
 * Value type describing an incremental change to one file: the user, the file id, its parent and
 * an event type. build stamps a random "file-incremental-" input id and copies fileId into itemId
 * before autoBuild, so itemId always equals fileId.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class FileIncrementalInput extends ItemIncrementalInput {

  public abstract String fileId();

  public abstract EventContext.EventType eventType();

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_FileIncrementalInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {
    public abstract Builder userId(String userId);

    public abstract Builder userPrincipal(String userPrincipal);

    public abstract Builder fileId(String fileId);

    public abstract Builder parentId(String parentId);

    public abstract Builder eventType(EventContext.EventType eventType);

    public abstract Builder inputId(String inputId);

    abstract Builder itemId(String itemId);

    /**
     * build reads fileId through this getter, so fileId must be set before build is called.
     */
    abstract String fileId();

    abstract FileIncrementalInput autoBuild();

    public FileIncrementalInput build() {
      // Replaces any inputId a caller set through the public setter, since this runs last before
      // autoBuild.
      inputId(String.format("file-incremental-%s", ModelGenerator.randomId()));
      itemId(fileId());
      return autoBuild();
    }
  }
}
