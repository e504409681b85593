/*
 * Describes one event about an object: its kind, the object id, and the candidate to emit.
 */
package com.ixsadex.connectors.components.events;

import com.ixsadex.connectors.components.processor.model.TypedCandidate;

public interface EventContext {

  EventType type();

  String objectId();

  TypedCandidate candidate();

  enum EventType {
    PARTIAL_INDEX,
    FULL_INDEX,

    DELETE
  }
}
