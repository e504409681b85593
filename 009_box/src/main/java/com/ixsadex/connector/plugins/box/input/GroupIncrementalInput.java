package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

/**
 * Input for one incremental change to a group. It has no parent, so its parent ID is always
 * "root".
 */
@AutoValue
public abstract class GroupIncrementalInput extends NoParentInput {

    /**
     * The ID of the group.
     */
    public abstract String groupId();

    /**
     * The type of the event that triggers the crawl of incremental changes.
     */
    public abstract EventContext.EventType eventType();

    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }

    public static Builder builder() {
        return new AutoValue_GroupIncrementalInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Package-private, so callers cannot set the ID themselves. build() always assigns it.
         */
        abstract Builder inputId(String inputId);

        /**
         * Setter method for {@link GroupIncrementalInput#groupId()}.
         *
         * @see GroupIncrementalInput#groupId()
         */
        public abstract Builder groupId(String groupId);

        /**
         * Setter method for {@link GroupIncrementalInput#eventType()}.
         *
         * @see GroupIncrementalInput#eventType()
         */
        public abstract Builder eventType(EventContext.EventType eventType);

        public abstract GroupIncrementalInput autoBuild();

        public GroupIncrementalInput build() {
            // Each build gets a fresh random suffix. Two events for the same group and event type
            // therefore still get distinct input IDs.
            inputId(String.format("group-incremental-%s", ModelGenerator.randomId()));
            return autoBuild();
        }
    }
}
