// Stand-in for the connector host's plugin API: a checkpoint, state the host hands back on the next crawl.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import java.util.Map;
import java.util.function.Consumer;

public interface Checkpoint {

  interface Emitter {
    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withMetadata(Map<String, Object> metadata);

    Emitter withParentId(String parentId);

    Emitter withTargetPhase(String targetPhase);

    void emit();
  }
}
