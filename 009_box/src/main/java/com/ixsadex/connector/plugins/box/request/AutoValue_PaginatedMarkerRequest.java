/*
 * Holds the parameters for one marker-paged request: connection, URL template, value and field
 * lists, page limit and an optional next-page marker. Its Builder publicly exposes lazily created
 * list builders, and build() turns them into immutable lists, or empty ones if unused. Only
 * connection, template and limit are required. nextMarker may stay null, and equals and hashCode
 * treat a null marker as a value of its own.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

final class AutoValue_PaginatedMarkerRequest extends PaginatedMarkerRequest {

    private final BoxAPIConnection connection;
    private final URLTemplate template;
    private final ImmutableList<String> values;
    private final ImmutableList<String> fields;
    private final int limit;
    /**
     * This is the only property that may be null, both in the constructor and through the
     * accessor.
     */
    private final String nextMarker;

    private AutoValue_PaginatedMarkerRequest(
            BoxAPIConnection connection,
            URLTemplate template,
            ImmutableList<String> values,
            ImmutableList<String> fields,
            int limit,
            @Nullable String nextMarker) {
        this.connection = connection;
        this.template = template;
        this.values = values;
        this.fields = fields;
        this.limit = limit;
        this.nextMarker = nextMarker;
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
    public ImmutableList<String> values() {
        return values;
    }

    @Override
    public ImmutableList<String> fields() {
        return fields;
    }

    @Override
    public int limit() {
        return limit;
    }

    @Nullable
    @Override
    public String nextMarker() {
        return nextMarker;
    }

    @Override
    public String toString() {
        return "PaginatedMarkerRequest{"
                + "connection=" + connection
                + ", template=" + template
                + ", values=" + values
                + ", fields=" + fields
                + ", limit=" + limit
                + ", nextMarker=" + nextMarker
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any PaginatedMarkerRequest is accepted, and its properties are read through accessors. A
        // null argument fails instanceof and returns false.
        if (o instanceof PaginatedMarkerRequest) {
            PaginatedMarkerRequest that = (PaginatedMarkerRequest) o;
            // The marker comparison is null-aware: two null markers are equal, and a null marker
            // never equals a set one. Every other property is known to be non-null.
            return this.connection.equals(that.connection())
                    && this.template.equals(that.template())
                    && this.values.equals(that.values())
                    && this.fields.equals(that.fields())
                    && this.limit == that.limit()
                    && (this.nextMarker == null ? that.nextMarker() == null : this.nextMarker.equals(that.nextMarker()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= connection.hashCode();
        h$ *= 1000003;
        h$ ^= template.hashCode();
        h$ *= 1000003;
        h$ ^= values.hashCode();
        h$ *= 1000003;
        h$ ^= fields.hashCode();
        h$ *= 1000003;
        h$ ^= limit;
        h$ *= 1000003;
        // A null marker contributes 0, so a null marker and a marker whose string hash happens to
        // be 0 mix in the same way. equals still tells them apart.
        h$ ^= (nextMarker == null) ? 0 : nextMarker.hashCode();
        return h$;
    }

    /**
     * As in the other request builders, unset properties are null. limit is boxed so that 0 can be
     * told apart from unset.
     */
    static final class Builder extends PaginatedMarkerRequest.Builder {
        private BoxAPIConnection connection;
        private URLTemplate template;
        private ImmutableList.Builder<String> valuesBuilder$;
        private ImmutableList<String> values;
        private ImmutableList.Builder<String> fieldsBuilder$;
        private ImmutableList<String> fields;
        private Integer limit;
        private String nextMarker;
        Builder() {
        }

        @Override
        public PaginatedMarkerRequest.Builder connection(BoxAPIConnection connection) {
            if (connection == null) {
                throw new NullPointerException("Null connection");
            }
            this.connection = connection;
            return this;
        }

        @Override
        public PaginatedMarkerRequest.Builder template(URLTemplate template) {
            if (template == null) {
                throw new NullPointerException("Null template");
            }
            this.template = template;
            return this;
        }

        /**
         * Unlike IterableRequest's version, this is public. It returns one shared builder, so
         * additions from separate calls end up in the same list.
         */
        @Override
        public ImmutableList.Builder<String> valuesBuilder() {
            if (valuesBuilder$ == null) {
                valuesBuilder$ = ImmutableList.builder();
            }
            return valuesBuilder$;
        }

        @Override
        public ImmutableList.Builder<String> fieldsBuilder() {
            if (fieldsBuilder$ == null) {
                fieldsBuilder$ = ImmutableList.builder();
            }
            return fieldsBuilder$;
        }

        @Override
        public PaginatedMarkerRequest.Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * There is no null check, so passing null clears a marker set earlier. Build accepts a
         * null marker.
         */
        @Override
        public PaginatedMarkerRequest.Builder nextMarker(String nextMarker) {
            this.nextMarker = nextMarker;
            return this;
        }

        /**
         * A list builder that was used supplies the list; otherwise an empty ImmutableList is
         * used. This keeps values and fields non-null for equals and hashCode.
         */
        @Override
        public PaginatedMarkerRequest build() {
            if (valuesBuilder$ != null) {
                this.values = valuesBuilder$.build();
            } else if (this.values == null) {
                this.values = ImmutableList.of();
            }
            if (fieldsBuilder$ != null) {
                this.fields = fieldsBuilder$.build();
            } else if (this.fields == null) {
                this.fields = ImmutableList.of();
            }
            // Only the three required properties are checked. For example, with template and limit
            // unset, the message reads "Missing required properties: template limit".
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
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_PaginatedMarkerRequest(
                    this.connection,
                    this.template,
                    this.values,
                    this.fields,
                    this.limit,
                    this.nextMarker);
        }
    }

}
