/*
 * Group access-control input. Its builder derives inputId from groupId and fixes collaborator to
 * "group", so callers supply groupId, name and optionally description.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import javax.annotation.Nullable;

@AutoValue
public abstract class GroupInput extends AccessControlInput {

  public abstract String groupId();

  public abstract String name();

  public abstract @Nullable String description();

  public abstract String collaborator();

  @Override
  public TypedCandidate toCandidate() {
    // Passes itself to the toCandidate(...) overload inherited from its parent class.
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_GroupInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {

    abstract Builder inputId(String s);

    public abstract Builder groupId(String s);

    abstract String groupId();

    public abstract Builder name(String s);

    public abstract Builder description(String s);

    public abstract Builder collaborator(String s);

    abstract GroupInput autoBuild();

    public GroupInput build() {
      // groupId() throws IllegalStateException if groupId is unset, so build fails before
      // autoBuild runs. Any collaborator a caller set earlier is overwritten with "group".
      inputId(groupId());
      collaborator("group");
      return autoBuild();
    }
  }

}
