package com.ixsadex.connector.plugins.solr.inputs;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * Interface representing input data from Solr that can be converted to candidates.
 */
public interface SolrInput extends GsonModel.TypedInput {
    
    /**
     * Convert this input to a TypedCandidate for processing.
     * 
     * @return TypedCandidate representation of this input
     */
    default TypedCandidate toCandidate() {
        // The no-argument conversion always produces a non-transient candidate.
        return toCandidate(this, false);
    }
    
    /**
     * Get the parent ID for this input
     * @return parent ID for this input
     */
    String parentId();
    
    /**
     * Convert to candidate with transient flag.
     * 
     * @param input The input to convert
     * @param transientFlag Whether the candidate should be transient
     * @return TypedCandidate representation
     */
    default TypedCandidate toCandidate(SolrInput input, boolean transientFlag) {
        // Every getter delegates to the given input, not to this, on each call, so the candidate
        // reflects that input's current values.
        return new TypedCandidate() {
            @Override
            public String getId() { 
                return input.inputId(); 
            }
            
            @Override
            public String parentId() { 
                return input.parentId(); 
            }
            
            @Override
            public String targetPhase() { 
                // Every candidate is sent to the "content" phase, whatever kind of input produced
                // it.
                return "content"; 
            }
            
            @Override
            public Consumer<MapBuilder> metadata() { 
                return input.toItemMetadata(); 
            }
            
            @Override
            public boolean isTransient() { return transientFlag; }
        };
    }
}
