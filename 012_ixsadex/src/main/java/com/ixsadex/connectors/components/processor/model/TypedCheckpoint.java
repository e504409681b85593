package com.ixsadex.connectors.components.processor.model;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.function.Consumer;

/**
 * State kept by the host between crawls and handed back as an input on the next one.
 */
public interface TypedCheckpoint extends Identifiable {

  String parentId();

  String targetPhase();

  Consumer<MapBuilder> metadata();
}
