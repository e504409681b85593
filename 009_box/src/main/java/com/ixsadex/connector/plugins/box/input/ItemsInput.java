/*
 * Immutable input with no parent and no fields of its own beyond the input ID set at build time.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

@AutoValue
public abstract class ItemsInput extends NoParentInput {

    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }

    public static Builder builder() {
        return new AutoValue_ItemsInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        abstract Builder inputId(String inputId);

        abstract ItemsInput autoBuild();

        public ItemsInput build() {
            // Unlike the page inputs, the ID here is a fixed constant, so every ItemsInput that is
            // built carries the same ID.
            inputId("items_input");
            return autoBuild();
        }
    }
}
