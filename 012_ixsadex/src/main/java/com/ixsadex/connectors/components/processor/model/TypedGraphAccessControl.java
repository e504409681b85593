package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A node of the access control graph with its inbound and outbound links.
 */
public interface TypedGraphAccessControl extends Identifiable {

  Consumer<MapBuilder> metadata();

  Consumer<MapBuilder> fields();

  List<String> inbounds();

  default List<String> outbounds() {
    return Collections.emptyList();
  }
}
