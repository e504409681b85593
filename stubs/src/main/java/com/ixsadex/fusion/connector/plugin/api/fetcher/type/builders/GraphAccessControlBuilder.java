// Stand-in for the connector host's plugin API: the emitter of a graph access control item.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.List;
import java.util.function.Consumer;

public interface GraphAccessControlBuilder {

  GraphAccessControlBuilder fields(Consumer<MapBuilder> fields);

  GraphAccessControlBuilder metadata(Consumer<MapBuilder> metadata);

  GraphAccessControlBuilder addToOutbound(String outbound);

  GraphAccessControlBuilder addAllInbound(List<String> inbound);

  GraphAccessControlBuilder addAllOutbound(List<String> outbound);

  void emit();
}
