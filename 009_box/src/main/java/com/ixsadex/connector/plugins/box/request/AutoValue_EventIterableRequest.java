/*
 * Holds the fixed set of parameters for a paged event-stream request: connection, URL template,
 * page limit, stream position, created-after string, response type token and event type list.
 * Instances come only from the nested Builder. Its setters reject null objects, and autoBuild
 * refuses to construct until all seven properties are set. The resulting object is read through
 * accessors. Its equals and hashCode compare every property against any EventIterableRequest.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.response.PaginatedStreamResponse;

import java.util.List;

final class AutoValue_EventIterableRequest extends EventIterableRequest {

    /**
     * Every field is non-null once built. Each object setter throws on null, and autoBuild refuses
     * to construct while any property is unset. That is why equals and hashCode below call methods
     * on these fields without null checks.
     */
    private final BoxAPIConnection connection;
    private final URLTemplate template;
    private final int limit;
    private final String streamPosition;
    private final String createdAfter;
    private final TypeToken<PaginatedStreamResponse> typeToken;
    /**
     * This is the same list reference the builder was handed. If that list is mutable, later
     * changes to it show through eventTypes() and alter equals and hashCode.
     */
    private final List<String> eventTypes;

    /**
     * The constructor is private, so the checks in Builder.autoBuild are the only path to an
     * instance.
     */
    private AutoValue_EventIterableRequest(
            BoxAPIConnection connection,
            URLTemplate template,
            int limit,
            String streamPosition,
            String createdAfter,
            TypeToken<PaginatedStreamResponse> typeToken,
            List<String> eventTypes) {
        this.connection = connection;
        this.template = template;
        this.limit = limit;
        this.streamPosition = streamPosition;
        this.createdAfter = createdAfter;
        this.typeToken = typeToken;
        this.eventTypes = eventTypes;
    }

    @Override
    public BoxAPIConnection connection() {
        return connection;
    }

    @Override
    public URLTemplate template() {
        return template;
    }

    @Override
    public int limit() {
        return limit;
    }

    @Override
    public String streamPosition() {
        return streamPosition;
    }

    @Override
    public String createdAfter() {
        return createdAfter;
    }

    @Override
    public TypeToken<PaginatedStreamResponse> typeToken() {
        return typeToken;
    }

    @Override
    public List<String> eventTypes() {
        return eventTypes;
    }

    @Override
    public String toString() {
        return "EventIterableRequest{"
                + "connection=" + connection
                + ", template=" + template
                + ", limit=" + limit
                + ", streamPosition=" + streamPosition
                + ", createdAfter=" + createdAfter
                + ", typeToken=" + typeToken
                + ", eventTypes=" + eventTypes
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // This accepts any EventIterableRequest, not just this class, and reads the other side
        // only through its accessors. A null argument fails the instanceof test and falls through
        // to false.
        if (o instanceof EventIterableRequest) {
            EventIterableRequest that = (EventIterableRequest) o;
            // limit is a primitive, so it is compared with ==. The object properties use equals
            // and never see null on this side.
            return this.connection.equals(that.connection())
                    && this.template.equals(that.template())
                    && this.limit == that.limit()
                    && this.streamPosition.equals(that.streamPosition())
                    && this.createdAfter.equals(that.createdAfter())
                    && this.typeToken.equals(that.typeToken())
                    && this.eventTypes.equals(that.eventTypes());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The running value starts at 1 and is multiplied by 1000003 before each field's hash is
        // XORed in; the int arithmetic wraps on overflow. The first step gives 1000003 XOR
        // connection.hashCode(). Because each later field is mixed into an already-multiplied
        // value, the order of fields matters.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= connection.hashCode();
        h$ *= 1000003;
        h$ ^= template.hashCode();
        h$ *= 1000003;
        // The int limit serves as its own hash. For example, a limit of 100 flips exactly the bits
        // of 100 in the running value.
        h$ ^= limit;
        h$ *= 1000003;
        h$ ^= streamPosition.hashCode();
        h$ *= 1000003;
        h$ ^= createdAfter.hashCode();
        h$ *= 1000003;
        h$ ^= typeToken.hashCode();
        h$ *= 1000003;
        h$ ^= eventTypes.hashCode();
        return h$;
    }

    /**
     * Every property starts out null, which marks it as unset. limit is held as Integer so that an
     * unset limit can be told apart from a real limit of 0.
     */
    static final class Builder extends EventIterableRequest.Builder {
        private BoxAPIConnection connection;
        private URLTemplate template;
        private Integer limit;
        private String streamPosition;
        private String createdAfter;
        private TypeToken<PaginatedStreamResponse> typeToken;
        private List<String> eventTypes;
        Builder() {
        }

        @Override
        public EventIterableRequest.Builder connection(BoxAPIConnection connection) {
            if (connection == null) {
                throw new NullPointerException("Null connection");
            }
            this.connection = connection;
            return this;
        }

        @Override
        public EventIterableRequest.Builder template(URLTemplate template) {
            if (template == null) {
                throw new NullPointerException("Null template");
            }
            this.template = template;
            return this;
        }

        /**
         * No range check is made here, so zero, negative and very large limits are all stored as
         * given.
         */
        @Override
        public EventIterableRequest.Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public EventIterableRequest.Builder streamPosition(String streamPosition) {
            if (streamPosition == null) {
                throw new NullPointerException("Null streamPosition");
            }
            this.streamPosition = streamPosition;
            return this;
        }

        /**
         * This lets code read the position from the builder before building. When nothing has been
         * set it throws IllegalStateException instead of returning null. The setter, by contrast,
         * throws NullPointerException when given a null argument.
         */
        @Override
        String streamPosition() {
            if (streamPosition == null) {
                throw new IllegalStateException("Property \"streamPosition\" has not been set");
            }
            return streamPosition;
        }

        @Override
        public EventIterableRequest.Builder createdAfter(String createdAfter) {
            if (createdAfter == null) {
                throw new NullPointerException("Null createdAfter");
            }
            this.createdAfter = createdAfter;
            return this;
        }

        @Override
        public EventIterableRequest.Builder typeToken(TypeToken<PaginatedStreamResponse> typeToken) {
            if (typeToken == null) {
                throw new NullPointerException("Null typeToken");
            }
            this.typeToken = typeToken;
            return this;
        }

        @Override
        public EventIterableRequest.Builder eventTypes(List<String> eventTypes) {
            if (eventTypes == null) {
                throw new NullPointerException("Null eventTypes");
            }
            this.eventTypes = eventTypes;
            return this;
        }

        @Override
        EventIterableRequest autoBuild() {
            // Every unset property is collected before failing, each name with a leading space.
            // For example, if only limit and eventTypes are unset, the message reads "Missing
            // required properties: limit eventTypes".
            String missing = "";
            if (connection == null) {
                missing += " connection";
            }
            if (template == null) {
                missing += " template";
            }
            if (limit == null) {
                missing += " limit";
            }
            if (streamPosition == null) {
                missing += " streamPosition";
            }
            if (createdAfter == null) {
                missing += " createdAfter";
            }
            if (typeToken == null) {
                missing += " typeToken";
            }
            if (eventTypes == null) {
                missing += " eventTypes";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Here this.limit is unboxed to int. This cannot fail, because the null case was
            // rejected above.
            return new AutoValue_EventIterableRequest(
                    this.connection,
                    this.template,
                    this.limit,
                    this.streamPosition,
                    this.createdAfter,
                    this.typeToken,
                    this.eventTypes);
        }
    }

}
