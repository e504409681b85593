package com.ixsadex.connector.plugins.box.response;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * Interface to define common attributes of all event sources
 */
public interface Source {

    /**
     * Id of the object the event refers to.
     */
    String sourceId();

    /**
     * Builds the incremental crawl candidate for this source, using the event for its type.
     */
    TypedCandidate candidate(Event event);
}
