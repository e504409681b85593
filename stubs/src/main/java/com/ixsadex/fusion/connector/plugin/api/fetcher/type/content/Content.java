// Stand-in for the connector host's plugin API: content, an item indexed from a byte stream.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

public interface Content {

  interface Emitter {
    Emitter fields(Consumer<MapBuilder> fields);

    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withFields(Map<String, Object> fields);

    Emitter withMetadata(Map<String, Object> metadata);

    Emitter withACLs(Collection<String> acls);

    Emitter withACLs(String... acls);

    Emitter withDenyACLs(String... acls);

    Emitter withContentType(String contentType);

    Emitter withParentId(String parentId);

    void emit();
  }
}
