package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * An item to be fetched later: the host hands it back as a fetch input with its id and metadata.
 */
public interface TypedCandidate extends Identifiable {

  String parentId();

  String targetPhase();

  Consumer<MapBuilder> metadata();

  default boolean isTransient() {
    return false;
  }

  default String affinityKey() {
    return null;
  }

  default boolean isLeafNode() {
    return false;
  }

  default Long lastModified() {
    return null;
  }

  default String signature() {
    return null;
  }
}
