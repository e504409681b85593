package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

/**
 * Input for one incremental change to a user. It has no parent, so its parent ID is always "root".
 */
@AutoValue
public abstract class UserIncrementalInput extends NoParentInput {

    /**
     * The ID of the user.
     */
    public abstract String userId();

    /**
     * The type of the event that triggers the crawl of incremental changes.
     */
    public abstract EventContext.EventType eventType();

    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }

    public static Builder builder() {
        return new AutoValue_UserIncrementalInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Package-private, so callers cannot set the ID themselves. build() always assigns it.
         */
        abstract Builder inputId(String inputId);

        /**
         * Setter method for {@link UserIncrementalInput#userId()}.
         *
         * @see UserIncrementalInput#userId()
         */
        public abstract Builder userId(String userId);

        /**
         * Setter method for {@link UserIncrementalInput#eventType()}.
         *
         * @see UserIncrementalInput#eventType()
         */
        public abstract Builder eventType(EventContext.EventType eventType);

        public abstract UserIncrementalInput autoBuild();

        public UserIncrementalInput build() {
            // Each build gets a fresh random suffix. Two events for the same user and event type
            // therefore still get distinct input IDs.
            inputId(String.format("user-incremental-%s", ModelGenerator.randomId()));
            return autoBuild();
        }
    }
}
