/*
 * Value type for one page of a folder listing that holds the folder id, a user, a paging marker
 * and a set of ACL strings inherited from the parent. parentId is fixed to "root". build composes
 * the input id from the folder id and a random suffix, for example "folder-42-page-" followed by
 * ModelGenerator.randomId(), before autoBuild.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Set;

@AutoValue
public abstract class FolderPageInput extends UserConnectionInput implements MarkerInput {

  @Override
  public String parentId() {
    return "root";
  }

  public abstract String folderId();

  public abstract ImmutableSet<String> parentAcls();

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_FolderPageInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {
    abstract Builder inputId(String inputId);

    public abstract Builder nextMarker(String nextMarker);

    public abstract Builder userId(String userId);

    public abstract Builder userPrincipal(String userPrincipal);

    public abstract Builder folderId(String folderId);

    /**
     * Backed by an ImmutableSet.Builder, so parentAcls and parentAcl add to one set, repeated
     * values collapse into a single entry, and calling neither leaves the set empty.
     */
    abstract ImmutableSet.Builder<String> parentAclsBuilder();

    public Builder parentAcls(Set<String> collaborations) {
      parentAclsBuilder().addAll(collaborations);
      return this;
    }

    public Builder parentAcl(String collaboration) {
      parentAclsBuilder().add(collaboration);
      return this;
    }

    abstract String folderId();

    abstract FolderPageInput autoBuild();

    public FolderPageInput build() {
      // folderId must be set before build because it is read here, and the random suffix gives
      // each build a distinct id.
      inputId(String.format("folder-%s-page-%s", folderId(), ModelGenerator.randomId()));
      return autoBuild();
    }
  }
}
