/*
 * Immutable value for one database row: the column map from the document, ids set through the
 * builder, and a stray-content deletion flag that is required, since it is not marked nullable.
 */
package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import java.util.Map;

@SuppressWarnings("RedundantModifiersValueAutoValue")
@AutoValue
public abstract class RowInput implements JdbcInput {

  public abstract Boolean strayContentDeletionEnabled();

  public abstract Map<String, Object> document();

  @Override
  public TypedCandidate toCandidate() {
    // The candidate flag is the inverse of the setting, e.g. true when stray-content deletion is
    // off and false when it is on.
    return toCandidate(this, !strayContentDeletionEnabled());
  }

  public static Builder builder() {
    return new AutoValue_RowInput.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder inputId(String inputId);

    public abstract Builder parentId(String parentId);

    public abstract Builder strayContentDeletionEnabled(boolean strayContentDeletionEnabled);

    public abstract Builder document(Map<String, Object> document);

    public abstract RowInput build();

  }
}
