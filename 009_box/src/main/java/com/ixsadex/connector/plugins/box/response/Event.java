/*
 * Carries one Box event read from JSON and exposes it as the connector's EventContext. The event
 * type comes straight from the parsed event_type. The object id and the processing candidate are
 * delegated to whichever Source the event's source field holds.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

import java.util.Map;

public class Event implements EventContext {
    public Source source;

    @SerializedName(value = "additional_details")
    public Map<String, Object> additionalDetails;


    @SerializedName(value = "event_type")
    public EventType eventType;

    @SerializedName("created_by")
    public Collaborator createdBy;

    @Override
    public EventType type() {
        return eventType;
    }

    @Override
    public String objectId() {
        // Throws NullPointerException when the event has no source.
        return source.sourceId();
    }

    @Override
    public TypedCandidate candidate() {
        // Passes this event to the source so that the source can copy the event type into the
        // candidate it builds.
        return source.candidate(this);
    }

    @Override
    public String toString() {
        return "Event{" +
                "source=" + source +
                ", additionalDetails=" + additionalDetails +
                ", eventType=" + eventType +
                ", createdBy=" + createdBy +
                '}';
    }
}
