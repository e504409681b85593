/*
 * Converts a Box enterprise event-type string in JSON into one of three indexing actions for Gson:
 * partial reindex, full reindex or delete. Three disjoint name sets are checked in turn, and any
 * name outside them fails parsing with a JsonParseException.
 */
package com.ixsadex.connector.plugins.box.response.deserializer;

import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.components.events.EventContext.EventType;

import java.lang.reflect.Type;
import java.util.Set;

/**
 * JSON Deserializer for Box enterprise event types
 *
 */
public class EventTypeDeserializer implements JsonDeserializer<EventType> {
  /**
   * Events that need only a partial reindex; for example, UPLOAD maps to PARTIAL_INDEX.
   */
  private static final Set<String> PARTIAL = Sets.newHashSet("NEW_USER", "EDIT_USER", "GROUP_ADD_USER", "GROUP_REMOVE_USER",
      "GROUP_CREATION", "GROUP_EDITED", "UPLOAD", "EDIT");

  private static final Set<String> FULL = Sets.newHashSet("COLLABORATION_INVITE", "COLLABORATION_REMOVE", "MOVE",
      "RENAME", "COPY", "UNDELETE");

  private static final Set<String> DELETE = Sets.newHashSet("DELETE", "DELETE_USER", "GROUP_DELETION");

  @Override
  public EventType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    String eventType = json.getAsString();
    // Matching is exact and case-sensitive, so "upload" matches nothing here and ends in the
    // exception below.
    if (PARTIAL.stream().anyMatch(e -> e.equals(eventType))) {
      return EventType.PARTIAL_INDEX;
    } else if (FULL.stream().anyMatch(e -> e.equals(eventType))) {
      return EventType.FULL_INDEX;
    } else if (DELETE.stream().anyMatch(e -> e.equals(eventType))) {
      return EventType.DELETE;
    }
    // We don't handle any other event type, throw an unknown event type exception now.
    throw new JsonParseException("Unexpected event type " + eventType);
  }
}
