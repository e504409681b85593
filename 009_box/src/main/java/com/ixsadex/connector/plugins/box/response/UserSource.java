/*
 * The source of a user event, holding the user's id, name and login, read from JSON keys with the
 * same names.
 */
package com.ixsadex.connector.plugins.box.response;

import com.ixsadex.connector.plugins.box.input.UserIncrementalInput;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

/**
 * Implements the {@link Source} class for a user event
 */
public class UserSource implements Source {

    public String id;

    public String name;

    public String login;

    UserSource() {

    }

    @Override
    public String sourceId() {
        return id;
    }

    /**
     * Only the user id and the event type reach the candidate; name and login appear only in
     * toString.
     */
    @Override
    public TypedCandidate candidate(Event event) {
        return UserIncrementalInput.builder()
                .userId(this.id)
                .eventType(event.eventType)
                .build()
                .toCandidate();
    }

    @Override
    public String toString() {
        return "UserSource{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", login='" + login + '\'' +
                '}';
    }
}
