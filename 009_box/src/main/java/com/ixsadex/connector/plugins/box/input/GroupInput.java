package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import javax.annotation.Nullable;

/**
 * Access-control input for a single group. Its input ID is the group ID.
 */
@SuppressWarnings("WeakerAccess")
@AutoValue
public abstract class GroupInput extends AccessControlInput {

    /**
     * The id of the group.
     */
    public abstract String groupId();

    /**
     * Human-readable name of the group.
     */
    public abstract String name();

    /**
     * The group description.
     */
    @Nullable
    public abstract String description();

    /**
     * The collaborator here is a group.
     */
    public abstract String collaborator();

    public static Builder builder() {
        return new AutoValue_GroupInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Setter method for {@link GroupInput#groupId()}.
         *
         * @see GroupInput#groupId()
         */
        public abstract Builder groupId(String groupId);

        /**
         * Setter method for {@link GroupInput#name()}.
         *
         * @see GroupInput#name()
         */
        public abstract Builder name(String name);

        /**
         * Setter method for {@link GroupInput#description()}.
         *
         * @see GroupInput#description()
         */
        public abstract Builder description(String description);

        /**
         * Setter method for {@link GroupInput#collaborator()}.
         *
         * @see GroupInput#collaborator()
         */
        public abstract Builder collaborator(String collaborator);

        abstract Builder inputId(String inputId);

        /**
         * build() reads the group ID through this getter, so the group ID must be set before
         * build() is called.
         */
        abstract String groupId();

        abstract GroupInput autoBuild();

        public GroupInput build() {
            // Because the ID comes from the group ID, building twice for the same group gives the
            // same input ID.
            inputId(groupId());
            // Always overwritten with "group", so any value passed to the public collaborator
            // setter is discarded.
            collaborator("group");
            return autoBuild();
        }
    }

    @Override
    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }
}
