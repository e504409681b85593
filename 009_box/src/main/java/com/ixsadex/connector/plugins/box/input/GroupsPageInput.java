/*
 * Immutable input for one page of the group listing, located by the offset of its first item. It
 * has no parent, so its parentId() is the "root" inherited from NoParentInput.
 */
package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class GroupsPageInput extends NoParentInput {

    /**
     * The offset of the first item to return.
     */
    public abstract int offset();

    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }

    public static Builder builder() {
        return new AutoValue_GroupsPageInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        abstract Builder inputId(String inputId);

        /**
         * Setter method for {@link GroupsPageInput#offset()}.
         *
         * @see GroupsPageInput#offset()
         */
        public abstract Builder offset(int offset);

        abstract GroupsPageInput autoBuild();

        public GroupsPageInput build() {
            // Each build assigns a fresh random input ID, so two pages with the same offset still
            // get distinct IDs. Code outside this package cannot set the ID, because inputId is
            // package-private.
            inputId(String.format("groups-page-%s", ModelGenerator.randomId()));
            return autoBuild();
        }
    }
}
