package com.ixsadex.connectors.components.processor.model.gson;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.Map;
import java.util.function.Consumer;

public final class MapBuilderHelper {

  private MapBuilderHelper() {
  }

  /**
   * Writes every entry of the map, nested maps and lists included, onto the item builder.
   */
  public static Consumer<MapBuilder> toMapBuilder(final Map<String, Object> map) {
    return m -> {
      if (map != null) {
        m.merge(map);
      }
    };
  }
}
