// Stand-in for the connector host's plugin API: a skip, an item left out with the reasons why.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public interface Skip {

  interface Emitter {
    Emitter withConditions(Set<String> conditions);

    Emitter addCondition(String condition);

    Emitter fields(Consumer<MapBuilder> fields);

    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withMetadata(Map<String, Object> metadata);

    void emit();
  }
}
