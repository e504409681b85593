/*
 * Describes a principal item for the host, with metadata and fields supplied as consumers that
 * write into a MapBuilder. Every default returns an empty list, an empty Optional or false. An
 * implementation therefore overrides only the links, the with* identifiers and the leaf flag it
 * actually has.
 */
package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * A security principal (user or group) with its inbound and outbound links.
 */
public interface TypedAccessControl extends Identifiable {

  Consumer<MapBuilder> metadata();

  Consumer<MapBuilder> fields();

  default List<String> inbounds() {
    return Collections.emptyList();
  }

  default List<String> outbounds() {
    return Collections.emptyList();
  }

  default boolean isLeafNode() {
    return false;
  }

  default Optional<String> withDN() {
    return Optional.empty();
  }

  default Optional<String> withSAM() {
    return Optional.empty();
  }

  default Optional<String> withSID() {
    return Optional.empty();
  }

  default Optional<String> withUPN() {
    return Optional.empty();
  }
}
