/*
 * Holds the parameters for an iterable, marker-paged request whose pages deserialize to
 * PaginatedMarkerResponse<T>: connection, URL template, value and field lists, page limit and type
 * token. The nested Builder fills the two lists through lazily created ImmutableList builders.
 * build() turns those lists into immutable lists, or empty ones if never touched, then checks that
 * the four other properties were set. equals and hashCode cover all six properties.
 */
package com.ixsadex.connector.plugins.box.request;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.URLTemplate;
import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;

final class AutoValue_IterableRequest<T> extends IterableRequest<T> {

    private final BoxAPIConnection connection;
    private final URLTemplate template;
    /**
     * values and fields are never null after build. When nothing was added to them, they hold an
     * empty ImmutableList.
     */
    private final ImmutableList<String> values;
    private final ImmutableList<String> fields;
    private final int limit;
    /**
     * The type token is the only property tied to T, since T itself is erased at runtime.
     */
    private final TypeToken<PaginatedMarkerResponse<T>> typeToken;

    private AutoValue_IterableRequest(
            BoxAPIConnection connection,
            URLTemplate template,
            ImmutableList<String> values,
            ImmutableList<String> fields,
            int limit,
            TypeToken<PaginatedMarkerResponse<T>> typeToken) {
        this.connection = connection;
        this.template = template;
        this.values = values;
        this.fields = fields;
        this.limit = limit;
        this.typeToken = typeToken;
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
    public TypeToken<PaginatedMarkerResponse<T>> typeToken() {
        return typeToken;
    }

    @Override
    public String toString() {
        return "IterableRequest{"
                + "connection=" + connection
                + ", template=" + template
                + ", values=" + values
                + ", fields=" + fields
                + ", limit=" + limit
                + ", typeToken=" + typeToken
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof IterableRequest) {
            // The cast uses a wildcard because T cannot be checked at runtime. Two requests meant
            // for different T can therefore only differ through their type tokens or other
            // properties.
            IterableRequest<?> that = (IterableRequest<?>) o;
            return this.connection.equals(that.connection())
                    && this.template.equals(that.template())
                    && this.values.equals(that.values())
                    && this.fields.equals(that.fields())
                    && this.limit == that.limit()
                    && this.typeToken.equals(that.typeToken());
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
        h$ ^= typeToken.hashCode();
        return h$;
    }

    /**
     * The two list properties each have a pair of fields: a lazily made ImmutableList.Builder that
     * callers add to, and the finished list, which build fills in.
     */
    static final class Builder<T> extends IterableRequest.Builder<T> {
        private BoxAPIConnection connection;
        private URLTemplate template;
        /**
         * This stays null until valuesBuilder() is first called. build uses that null to decide
         * whether to take the builder's contents or fall back to an empty list.
         */
        private ImmutableList.Builder<String> valuesBuilder$;
        private ImmutableList<String> values;
        private ImmutableList.Builder<String> fieldsBuilder$;
        private ImmutableList<String> fields;
        private Integer limit;
        private TypeToken<PaginatedMarkerResponse<T>> typeToken;
        Builder() {
        }

        @Override
        public IterableRequest.Builder<T> connection(BoxAPIConnection connection) {
            if (connection == null) {
                throw new NullPointerException("Null connection");
            }
            this.connection = connection;
            return this;
        }

        @Override
        public IterableRequest.Builder<T> template(URLTemplate template) {
            if (template == null) {
                throw new NullPointerException("Null template");
            }
            this.template = template;
            return this;
        }

        /**
         * This creates the list builder on first use and returns the same instance on each later
         * call. Values added across several calls therefore accumulate in one list.
         */
        @Override
        ImmutableList.Builder<String> valuesBuilder() {
            if (valuesBuilder$ == null) {
                valuesBuilder$ = ImmutableList.builder();
            }
            return valuesBuilder$;
        }

        @Override
        ImmutableList.Builder<String> fieldsBuilder() {
            if (fieldsBuilder$ == null) {
                fieldsBuilder$ = ImmutableList.builder();
            }
            return fieldsBuilder$;
        }

        @Override
        public IterableRequest.Builder<T> limit(int limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public IterableRequest.Builder<T> typeToken(TypeToken<PaginatedMarkerResponse<T>> typeToken) {
            if (typeToken == null) {
                throw new NullPointerException("Null typeToken");
            }
            this.typeToken = typeToken;
            return this;
        }

        /**
         * A list builder that was requested wins; otherwise an unset list becomes empty. For
         * example, valuesBuilder().add("a").add("b") yields values [a, b], while never calling
         * fieldsBuilder() yields fields [].
         */
        @Override
        public IterableRequest<T> build() {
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
            // values and fields never appear in the message, because the lines above always fill
            // them. Only connection, template, limit and typeToken can be reported missing.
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
            if (typeToken == null) {
                missing += " typeToken";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Here this.limit is unboxed to int, which is safe only because a null limit was
            // rejected just above.
            return new AutoValue_IterableRequest<T>(
                    this.connection,
                    this.template,
                    this.values,
                    this.fields,
                    this.limit,
                    this.typeToken);
        }
    }

}
