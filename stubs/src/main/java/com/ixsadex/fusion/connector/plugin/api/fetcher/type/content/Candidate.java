// Stand-in for the connector host's plugin API: a candidate, an item id the host hands back to fetch later.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import java.util.Map;
import java.util.function.Consumer;

public interface Candidate {

  interface Emitter {
    Emitter fields(Consumer<MapBuilder> fields);

    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withFields(Map<String, Object> fields);

    Emitter withMetadata(Map<String, Object> metadata);

    Emitter withTransient(boolean isTransient);

    Emitter withAffinityKey(String affinityKey);

    Emitter withIsLeafNode(boolean leafNode);

    Emitter withLastModified(Long lastModified);

    Emitter withParentId(String parentId);

    Emitter withSignature(String signature);

    Emitter withTargetPhase(String targetPhase);

    void emit();
  }
}
