/*
 * Exposes a share input's id, parent id and URI metadata, and wraps any such input as a typed
 * candidate bound for the content phase.
 */
package com.ixsadex.connector.plugins.smb.inputs;

import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

public interface WindowsShareInput extends GsonModel.TypedInput {
    String inputId();

    String parentId();

    URIMetadata uriMetadata();

    /**
     * Uses the passed input, not this instance; the candidate calls the input's accessors on each
     * request rather than copying their values.
     */
    default TypedCandidate toCandidate(WindowsShareInput input, boolean isTransient) {
        return new TypedCandidate() {
            public String getId() {
                return input.inputId();
            }

            public String parentId() {
                return input.parentId();
            }

            public String targetPhase() {
                return "content";
            }

            public boolean isTransient() {
                return isTransient;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                // Metadata comes from the input's own item metadata consumer, which is applied to
                // a map builder.
                return input.toItemMetadata();
            }
        };
    }
}
