/*
 * Immutable input for one page of the user listing, with no parent. The page is located by the
 * marker from MarkerInput, and a flag says whether to fetch the root folder files list for the
 * user.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class UsersPageInput extends NoParentInput implements MarkerInput {

    /**
     * Whether to fetch root folder files list for this user.
     */
    public abstract boolean fetchRootFolder();

    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }

    public static Builder builder() {
        return new AutoValue_UsersPageInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        abstract Builder inputId(String inputId);

        /**
         * Set method for {@link UsersPageInput#nextMarker()}.
         *
         * @see UsersPageInput#nextMarker()
         */
        public abstract Builder nextMarker(String nextMarker);

        /**
         * Set method for {@link UsersPageInput#fetchRootFolder()}.
         *
         * @see UsersPageInput#fetchRootFolder()
         */
        public abstract Builder fetchRootFolder(boolean fetchRootFolder);

        abstract UsersPageInput autoBuild();

        public UsersPageInput build() {
            // A new random ID on each build keeps page inputs distinct even when the marker and
            // flag repeat. The marker may stay unset, since nextMarker() is nullable.
            inputId(String.format("users-page-%s", ModelGenerator.randomId()));
            return autoBuild();
        }
    }
}
