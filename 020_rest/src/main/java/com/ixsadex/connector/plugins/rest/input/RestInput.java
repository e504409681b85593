/*
 * Shared contract for REST inputs: a service URL and a parent id, plus a default conversion into a
 * content-phase candidate. The candidate's id, parent and metadata are read from the input on
 * every call.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface RestInput extends GsonModel.TypedInput {
    String serviceUrl();

    String parentId();

    /**
     * The no-argument form yields a non-transient candidate; EndpointInput overrides this.
     */
    default TypedCandidate toCandidate() {
        return toCandidate(false);
    }

    /**
     * The anonymous candidate keeps a reference to this input and the flag, and each getter
     * delegates to the input rather than storing a value.
     */
    default TypedCandidate toCandidate(boolean isTransient) {
        return new TypedCandidate() {

            @Override
            public String getId() {
                return RestInput.this.inputId();
            }

            @Override
            public String parentId() {
                return RestInput.this.parentId();
            }

            @Override
            public String targetPhase() {
                return "content";
            }

            @Override
            public boolean isTransient() {
                return isTransient;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return RestInput.this.toItemMetadata();
            }
        };
    }
}
