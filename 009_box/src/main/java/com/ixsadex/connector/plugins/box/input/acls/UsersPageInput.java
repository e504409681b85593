/*
 * Page request for users, holding an optional nextMarker and a fetchRootFolder flag. build assigns
 * a random inputId.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.box.input.MarkerInput;
import com.ixsadex.connector.plugins.box.input.NoParentInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class UsersPageInput extends NoParentInput implements MarkerInput {

  public abstract boolean fetchRootFolder();

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_UsersPageInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {

    abstract Builder inputId(String s);

    /**
     * Optional: it may be left unset or null, and it is passed through unchanged.
     */
    public abstract Builder nextMarker(String s);

    public abstract Builder fetchRootFolder(boolean b);

    abstract UsersPageInput autoBuild();

    public UsersPageInput build() {
      // Each build call creates a new id of the form "users-page-" plus ModelGenerator.randomId();
      // callers cannot choose the inputId.
      inputId(String.format("users-page-%s", ModelGenerator.randomId()));
      return autoBuild();
    }
  }

}
