/*
 * Value type for one events page that holds createdAfter and a stream position. build assigns the
 * id "events-page-" followed by ModelGenerator.randomId() before autoBuild, and toCandidate wraps
 * the instance through toCandidate(this).
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class EventsInput extends NoParentInput {

  public abstract String createdAfter();

  public abstract String streamPosition();

  public TypedCandidate toCandidate() {
    return toCandidate(this);
  }

  public static Builder builder() {
    return new AutoValue_EventsInput.Builder();
  }

  @AutoValue.Builder
  public static abstract class Builder {
    abstract Builder inputId(String inputId);

    public abstract Builder createdAfter(String createdAfter);

    public abstract Builder streamPosition(String streamPosition);

    abstract EventsInput autoBuild();

    public EventsInput build() {
      // Draws a new random id on every build call, so two builds from the same builder get
      // different ids.
      inputId(String.format("events-page-%s", ModelGenerator.randomId()));
      return autoBuild();
    }
  }
}
