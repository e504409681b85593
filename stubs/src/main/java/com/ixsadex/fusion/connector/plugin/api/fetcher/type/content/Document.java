// Stand-in for the connector host's plugin API: a document, an item indexed from its fields.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

public interface Document {

  interface Emitter {
    Emitter fields(Consumer<MapBuilder> fields);

    Emitter metadata(Consumer<MapBuilder> metadata);

    Emitter withFields(Map<String, Object> fields);

    Emitter withMetadata(Map<String, Object> metadata);

    Emitter withACLs(Collection<String> acls);

    Emitter withACLs(String... acls);

    Emitter withDenyACLs(String... acls);

    Emitter withParentId(String parentId);

    void emit();
  }
}
