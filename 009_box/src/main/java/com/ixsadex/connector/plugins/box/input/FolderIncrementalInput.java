/*
 * Value type describing an incremental change to one folder: the user, the folder id, its parent
 * and an event type. build stamps a random "folder-incremental-" input id and copies folderId into
 * itemId before autoBuild. Any inputId set earlier is replaced, and itemId always matches
 * folderId.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class FolderIncrementalInput extends ItemIncrementalInput {

  public abstract String folderId();

  public abstract EventContext.EventType eventType();

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_FolderIncrementalInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {

    public abstract Builder userId(String userId);

    public abstract Builder userPrincipal(String userPrincipal);

    public abstract Builder inputId(String inputId);

    public abstract Builder folderId(String folderId);

    public abstract Builder parentId(String parentId);

    public abstract Builder eventType(EventContext.EventType eventType);

    /**
     * build reads folderId through this getter, so folderId must be set before build is called.
     */
    abstract String folderId();

    abstract Builder itemId(String itemId);

    abstract FolderIncrementalInput autoBuild();

    public FolderIncrementalInput build() {
      // Each build call draws a new random id.
      inputId(String.format("folder-incremental-%s", ModelGenerator.randomId()));
      itemId(folderId());
      return autoBuild();
    }
  }
}
