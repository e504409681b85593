/*
 * The source of a group event, read from the group_id and group_name keys. The group id is the
 * event's object id. candidate turns the group id and the event type into a GroupIncrementalInput
 * candidate.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.box.input.GroupIncrementalInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * Implements the {@link Source} class for a group event
 */
public class GroupSource implements Source {

    @SerializedName(value = "group_id")
    public String id;

    @SerializedName(value = "group_name")
    public String name;

    GroupSource() {

    }

    @Override
    public String sourceId() {
        return this.id;
    }

    /**
     * Only the group id and the event type reach the candidate; the name appears only in toString.
     */
    @Override
    public TypedCandidate candidate(Event event) {
        return GroupIncrementalInput.builder()
                .groupId(this.id)
                .eventType(event.eventType)
                .build()
                .toCandidate();
    }

    @Override
    public String toString() {
        return "GroupSource{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
