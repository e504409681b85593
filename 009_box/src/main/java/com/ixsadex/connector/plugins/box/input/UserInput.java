package com.ixsadex.connector.plugins.box.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * Access-control input for a single user. Its input ID is the user ID.
 */
@AutoValue
public abstract class UserInput extends AccessControlInput {

    public abstract String userId();

    /**
     * The key that Fusion uses to enforce security.
     */
    public abstract String principal();

    /**
     * The display name of this user.
     */
    public abstract String name();

    /**
     * The user's enterprise role.
     */
    public abstract User.Role role();

    /**
     * The user's status.
     */
    public abstract User.Status status();

    /**
     * The collaborator here is a user.
     */
    public abstract String collaborator();

    @Override
    public TypedCandidate toCandidate() {
        return toCandidate(this);
    }

    public static Builder builder() {
        return new AutoValue_UserInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Setter method for {@link UserInput#userId()}.
         *
         * @see UserInput#userId()
         */
        public abstract Builder userId(String userId);

        /**
         * Setter method for {@link UserInput#principal()}.
         *
         * @see UserInput#principal()
         */
        public abstract Builder principal(String principal);

        /**
         * Setter method for {@link UserInput#name()}.
         *
         * @see UserInput#name()
         */
        public abstract Builder name(String name);

        /**
         * Setter method for {@link UserInput#role()}.
         *
         * @see UserInput#role()
         */
        public abstract Builder role(User.Role role);

        /**
         * Setter method for {@link UserInput#status()}.
         *
         * @see UserInput#status()
         */
        public abstract Builder status(User.Status status);

        abstract Builder inputId(String inputId);

        /**
         * Package-private, and build() always sets it to "user", so callers cannot choose the
         * collaborator kind.
         */
        abstract Builder collaborator(String collaborator);

        /**
         * build() reads the user ID through this getter, so the user ID must be set before build()
         * is called.
         */
        abstract String userId();

        abstract UserInput autoBuild();

        public UserInput build() {
            // Because the ID comes from the user ID, building twice for the same user gives the
            // same input ID.
            inputId(userId());
            collaborator("user");
            return autoBuild();
        }
    }
}
