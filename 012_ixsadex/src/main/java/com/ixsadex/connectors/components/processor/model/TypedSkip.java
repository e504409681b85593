package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Set;
import java.util.function.Consumer;

/**
 * An item left out of the crawl, with the conditions that excluded it.
 */
public interface TypedSkip extends Identifiable {

  Set<String> conditions();

  default Consumer<MapBuilder> fields() {
    return m -> {
    };
  }
}
