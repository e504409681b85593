/*
 * Holds one folder change event as an immutable value with seven required properties. The nested
 * Builder collects them through chained setters that reject null at once, and autoBuild reports
 * every property still unset in a single IllegalStateException before it calls the private
 * constructor. Accessors return the stored values, and toString prints them in declaration order.
 */
package com.ixsadex.connector.plugins.box.input;

import com.ixsadex.connectors.components.events.EventContext;

final class AutoValue_FolderIncrementalInput extends FolderIncrementalInput {

    private final String inputId;
    private final String parentId;
    private final String userId;
    private final String userPrincipal;
    private final String itemId;
    private final String folderId;
    private final EventContext.EventType eventType;

    /**
     * Assigns without checks, because autoBuild has confirmed that every argument is non-null
     * before it calls.
     */
    private AutoValue_FolderIncrementalInput(
            String inputId,
            String parentId,
            String userId,
            String userPrincipal,
            String itemId,
            String folderId,
            EventContext.EventType eventType) {
        this.inputId = inputId;
        this.parentId = parentId;
        this.userId = userId;
        this.userPrincipal = userPrincipal;
        this.itemId = itemId;
        this.folderId = folderId;
        this.eventType = eventType;
    }

    @Override
    public String inputId() {
        return inputId;
    }

    @Override
    public String parentId() {
        return parentId;
    }

    @Override
    public String userId() {
        return userId;
    }

    @Override
    public String userPrincipal() {
        return userPrincipal;
    }

    @Override
    public String itemId() {
        return itemId;
    }

    @Override
    public String folderId() {
        return folderId;
    }

    @Override
    public EventContext.EventType eventType() {
        return eventType;
    }

    /**
     * Prints all seven properties in field order; eventType prints through its own toString.
     */
    @Override
    public String toString() {
        return "FolderIncrementalInput{"
                + "inputId=" + inputId
                + ", parentId=" + parentId
                + ", userId=" + userId
                + ", userPrincipal=" + userPrincipal
                + ", itemId=" + itemId
                + ", folderId=" + folderId
                + ", eventType=" + eventType
                + "}";
    }

    /**
     * Mutable collector for one FolderIncrementalInput. A repeated call to a setter overwrites the
     * earlier value, and each setter returns this for chaining.
     */
    static final class Builder extends FolderIncrementalInput.Builder {
        private String inputId;
        private String parentId;
        private String userId;
        private String userPrincipal;
        private String itemId;
        private String folderId;
        private EventContext.EventType eventType;

        @Override
        public FolderIncrementalInput.Builder inputId(String inputId) {
            // Every property here is required, so each setter refuses null immediately with
            // NullPointerException.
            if (inputId == null) {
                throw new NullPointerException("Null inputId");
            }
            this.inputId = inputId;
            return this;
        }

        @Override
        public FolderIncrementalInput.Builder parentId(String parentId) {
            if (parentId == null) {
                throw new NullPointerException("Null parentId");
            }
            this.parentId = parentId;
            return this;
        }

        @Override
        public FolderIncrementalInput.Builder userId(String userId) {
            if (userId == null) {
                throw new NullPointerException("Null userId");
            }
            this.userId = userId;
            return this;
        }

        @Override
        public FolderIncrementalInput.Builder userPrincipal(String userPrincipal) {
            if (userPrincipal == null) {
                throw new NullPointerException("Null userPrincipal");
            }
            this.userPrincipal = userPrincipal;
            return this;
        }

        /**
         * Package-private, unlike the other setters, so only code in this package can set itemId;
         * autoBuild still requires it, and callers outside the package cannot complete a build on
         * their own.
         */
        @Override
        FolderIncrementalInput.Builder itemId(String itemId) {
            if (itemId == null) {
                throw new NullPointerException("Null itemId");
            }
            this.itemId = itemId;
            return this;
        }

        @Override
        public FolderIncrementalInput.Builder folderId(String folderId) {
            if (folderId == null) {
                throw new NullPointerException("Null folderId");
            }
            this.folderId = folderId;
            return this;
        }

        @Override
        String folderId() {
            // Throws IllegalStateException when folderId is unset, so code reading the builder
            // mid-construction never gets null.
            if (folderId == null) {
                throw new IllegalStateException("Property \"folderId\" has not been set");
            }
            return folderId;
        }

        @Override
        public FolderIncrementalInput.Builder eventType(EventContext.EventType eventType) {
            if (eventType == null) {
                throw new NullPointerException("Null eventType");
            }
            this.eventType = eventType;
            return this;
        }

        @Override
        FolderIncrementalInput autoBuild() {
            // Gathers the name of each unset property with a leading space. For example, if itemId
            // and eventType are unset, the message ends with ": itemId eventType".
            String missing = "";
            if (inputId == null) {
                missing += " inputId";
            }
            if (parentId == null) {
                missing += " parentId";
            }
            if (userId == null) {
                missing += " userId";
            }
            if (userPrincipal == null) {
                missing += " userPrincipal";
            }
            if (itemId == null) {
                missing += " itemId";
            }
            if (folderId == null) {
                missing += " folderId";
            }
            if (eventType == null) {
                missing += " eventType";
            }
            // Fails only after all seven checks, so one exception names every missing property.
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_FolderIncrementalInput(
                inputId,
                parentId,
                userId,
                userPrincipal,
                itemId,
                folderId,
                eventType);
        }
    }

}
