/*
 * Immutable description of one REST endpoint to fetch: its service URL, request values and
 * pagination context, plus conversion into a transient content-phase candidate or a checkpoint.
 * The custom builder entry sets uniqueEndpointKey and parentId to the same key. build() always
 * overwrites any inputId with one made from the service URL, the endpoint and a random id, so two
 * builds of the same endpoint get different ids. The checkpoint id instead joins only service URL
 * and endpoint, so it stays the same across builds of that endpoint.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(builderClassName = "EndpointInputBuilder")
public class EndpointInput implements RestInput {
    private final String inputId, parentId, serviceUrl, uniqueEndpointKey;
    private final RequestValues requestValues;
    private final PaginationContext pageContext;

    /**
     * Seeds parentId with the endpoint key, so an endpoint input is its own parent unless parentId
     * is set again on the builder.
     */
    public static EndpointInputBuilder builder(final String uniqueEndpointKey) {
        return new EndpointInputBuilder()
                .uniqueEndpointKey(uniqueEndpointKey)
                .parentId(uniqueEndpointKey);
    }

    /**
     * Delegates to the one-argument form with this input, so the checkpoint reads its values from
     * this object.
     */
    public TypedCheckpoint toCheckpoint() {
        return toCheckpoint(this);
    }

    public static class EndpointInputBuilder {

        // The input id is always generated from the service url, the endpoint and a random suffix
        public EndpointInput build() {
            // requestValues must be set before build(), since endpoint() is called on it. For
            // example, service URL "svc" and endpoint "/users" give "endpoint_svc_/users_"
            // followed by the random id.
            inputId(String.format("endpoint_%s_%s_%s", serviceUrl, requestValues.endpoint(), ModelGenerator.randomId()));
            return new EndpointInput(inputId, parentId, serviceUrl, uniqueEndpointKey, requestValues, pageContext);
        }
    }

    /**
     * Overrides the interface default so an endpoint candidate is always transient, unlike
     * RestInput.toCandidate(), which passes false.
     */
    public TypedCandidate toCandidate() {
        return new TypedCandidate() {

            @Override
            public String getId() {
                return EndpointInput.this.inputId();
            }

            @Override
            public String parentId() {
                return EndpointInput.this.parentId();
            }

            @Override
            public String targetPhase() {
                return "content";
            }

            @Override
            public boolean isTransient() {
                return true;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return EndpointInput.this.toItemMetadata();
            }
        };
    }

    public TypedCheckpoint toCheckpoint(final EndpointInput input) {
        return new TypedCheckpoint() {

            @Override
            public String getId() {
                // Concatenates with no separator and no random part, e.g. "svc" and "/users"
                // become "svc/users". This keeps the checkpoint stable for the same endpoint even
                // though each built inputId differs.
                return String.format("%s%s", input.serviceUrl(), input.requestValues().endpoint());
            }

            @Override
            public String parentId() {
                return input.parentId();
            }

            @Override
            public String targetPhase() {
                return "content";
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return input.toItemMetadata();
            }
        };
    }
}
