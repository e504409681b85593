/*
 * Holds the parameters for one offset-paged request: connection, URL template, value and field
 * lists, page limit and starting offset. The nested Builder publicly exposes lazily created list
 * builders. build() turns them into immutable lists, or empty ones if unused, and then requires
 * connection, template, limit and offset to have been set. equals and hashCode compare all six
 * properties.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.common.collect.ImmutableList;

final class AutoValue_PaginatedOffsetRequest extends PaginatedOffsetRequest {

    private final BoxAPIConnection connection;
    private final URLTemplate template;
    private final ImmutableList<String> values;
    private final ImmutableList<String> fields;
    private final int limit;
    /**
     * offset is an int with no range check anywhere here. Negative values are kept exactly as
     * given.
     */
    private final int offset;

    private AutoValue_PaginatedOffsetRequest(
            BoxAPIConnection connection,
            URLTemplate template,
            ImmutableList<String> values,
            ImmutableList<String> fields,
            int limit,
            int offset) {
        this.connection = connection;
        this.template = template;
        this.values = values;
        this.fields = fields;
        this.limit = limit;
        this.offset = offset;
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

    @Override
    public int offset() {
        return offset;
    }

    @Override
    public String toString() {
        return "PaginatedOffsetRequest{"
                + "connection=" + connection
                + ", template=" + template
                + ", values=" + values
                + ", fields=" + fields
                + ", limit=" + limit
                + ", offset=" + offset
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // This matches any PaginatedOffsetRequest through its accessors. null gives false.
        if (o instanceof PaginatedOffsetRequest) {
            PaginatedOffsetRequest that = (PaginatedOffsetRequest) o;
            // limit and offset are primitives compared with ==. The other properties are non-null
            // and use equals.
            return this.connection.equals(that.connection())
                    && this.template.equals(that.template())
                    && this.values.equals(that.values())
                    && this.fields.equals(that.fields())
                    && this.limit == that.limit()
                    && this.offset == that.offset();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running int by 1000003, wrapping on overflow, and then XORs in
        // the next property's hash. limit and offset serve as their own hashes.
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
        // Since offset is XORed in last, two requests that differ only by offset always get
        // different hashes. For example, offsets 0 and 100 differ by exactly the bits of 100.
        h$ ^= offset;
        return h$;
    }

    static final class Builder extends PaginatedOffsetRequest.Builder {
        private BoxAPIConnection connection;
        private URLTemplate template;
        private ImmutableList.Builder<String> valuesBuilder$;
        private ImmutableList<String> values;
        private ImmutableList.Builder<String> fieldsBuilder$;
        private ImmutableList<String> fields;
        private Integer limit;
        /**
         * limit and offset are held as Integer so that null marks them unset. An explicit offset
         * of 0 still counts as set.
         */
        private Integer offset;
        Builder() {
        }

        @Override
        public PaginatedOffsetRequest.Builder connection(BoxAPIConnection connection) {
            if (connection == null) {
                throw new NullPointerException("Null connection");
            }
            this.connection = connection;
            return this;
        }

        @Override
        public PaginatedOffsetRequest.Builder template(URLTemplate template) {
            if (template == null) {
                throw new NullPointerException("Null template");
            }
            this.template = template;
            return this;
        }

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
        public PaginatedOffsetRequest.Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Any int is stored as given. The first page must still be set explicitly, for example
         * offset(0), or build fails.
         */
        @Override
        public PaginatedOffsetRequest.Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * This fills values and fields from their builders if those were used, otherwise from
         * empty lists, so neither list is ever reported missing.
         */
        @Override
        public PaginatedOffsetRequest build() {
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
            // Unlike PaginatedMarkerRequest's nextMarker, the offset is required. Forgetting it
            // gives, for example, "Missing required properties: offset".
            if (offset == null) {
                missing += " offset";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_PaginatedOffsetRequest(
                    this.connection,
                    this.template,
                    this.values,
                    this.fields,
                    this.limit,
                    this.offset);
        }
    }

}
