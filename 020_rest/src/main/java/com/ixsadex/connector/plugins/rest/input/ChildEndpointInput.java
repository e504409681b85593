/*
 * Describes one request to a child endpoint as an immutable Lombok value with fluent getters. Its
 * builder stamps a new id on every build. The two static factories seed the builder from an
 * earlier child endpoint input or from a parent object input and make that input the parent.
 * Callers then add the endpoint, request values and paging state. toCandidate passes the input on
 * as a transient candidate for the content phase.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connector.plugins.rest.fetcher.processors.resolver.PaginationContext;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Set;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@Builder
@EqualsAndHashCode
@ToString
public final class ChildEndpointInput implements RestInput {
    /**
     * Never taken from the builder, because build() replaces any value set there with a generated
     * id.
     */
    private final String inputId;
    /**
     * Id of the input that led to this one; both factories fill it from their argument's
     * inputId().
     */
    private final String parentId;

    private final String serviceUrl;
    private final String uniqueEndpointKey;
    private final String childEndpoint;
    private final PaginationContext pageContext;
    private final RequestValues requestValues;
    /**
     * Neither factory sets this, so it stays null unless the caller sets it on the builder.
     */
    private final Set<String> parentObjectId;


    /**
     * Copies the service URL and endpoint key and links back to the given child endpoint input, so
     * child endpoints can be chained; request values must still be set before build().
     */
    public static ChildEndpointInputBuilder builder(ChildEndpointInput input) {
        return new ChildEndpointInputBuilder()
            .serviceUrl(input.serviceUrl())
            .uniqueEndpointKey(input.uniqueEndpointKey())
            .parentId(input.inputId());
    }

    /**
     * Seeds the builder the same way, starting from a parent object input.
     */
    public static ChildEndpointInputBuilder builder(ParentObjectInput input) {
        return new ChildEndpointInputBuilder()
            .serviceUrl(input.serviceUrl())
            .uniqueEndpointKey(input.uniqueEndpointKey())
            .parentId(input.inputId());
    }

    public static class ChildEndpointInputBuilder {
        // The input id is always generated, overriding any value set on the builder
        public ChildEndpointInput build() {
            // requestValues must be set because endpoint() is read from it. The random suffix
            // makes every build unique: service "svc" and endpoint "orders" give
            // child_endpoint_svc_orders_ followed by a new random id.
            this.inputId = String.format("child_endpoint_%s_%s_%s",
                                       this.serviceUrl,
                                       this.requestValues.endpoint(),
                                       ModelGenerator.randomId());
            return new ChildEndpointInput(this.inputId,
                                          this.parentId,
                                          this.serviceUrl,
                                          this. uniqueEndpointKey,
                                          this.childEndpoint,
                                          this.pageContext,
                                          this.requestValues,
                                          this.parentObjectId);
        }
    }


    @Override
    public TypedCandidate toCandidate() {
        // The candidate's id and parent come straight from this input, and it is always marked
        // transient and routed to the content phase.
        return new TypedCandidate() {
            @Override public String getId() {
                return ChildEndpointInput.this.inputId();
            }
            @Override public String parentId() {
                return ChildEndpointInput.this.parentId();
            }
            @Override public String targetPhase() {
                return "content";
            }
            @Override public boolean isTransient() {
                return true;
            }
            // Delegates metadata building to toItemMetadata() on this input.
            @Override public Consumer<MapBuilder> metadata() {
                return ChildEndpointInput.this.toItemMetadata();
            }
        };
    }


}
