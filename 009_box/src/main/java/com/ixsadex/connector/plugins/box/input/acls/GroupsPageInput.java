/*
 * Page request for groups, carrying an offset and an inputId that build assigns at random.
 */
package com.ixsadex.connector.plugins.box.input.acls;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.box.input.NoParentInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class GroupsPageInput extends NoParentInput {

  public abstract int offset();

  /**
   * Passes itself to the inherited toCandidate(...) overload.
   */
  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_GroupsPageInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {

    abstract Builder inputId(String s);

    public abstract Builder offset(int i);

    abstract GroupsPageInput autoBuild();

    public GroupsPageInput build() {
      // Each build call creates a fresh id of the form "groups-page-" plus
      // ModelGenerator.randomId(), so two builds with the same offset still get different
      // inputIds.
      inputId(String.format("groups-page-%s", ModelGenerator.randomId()));
      return autoBuild();
    }
  }

}
