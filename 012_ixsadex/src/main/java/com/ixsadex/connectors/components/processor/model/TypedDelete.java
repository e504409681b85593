package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Removes the item with this id, or the items that match the query.
 */
public interface TypedDelete extends Identifiable {

  Map<String, Object> query();

  default Set<String> conditions() {
    return Collections.emptySet();
  }

  default boolean matchAll() {
    return false;
  }
}
