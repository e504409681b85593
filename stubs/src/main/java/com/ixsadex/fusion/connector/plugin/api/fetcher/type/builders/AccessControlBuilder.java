// Stand-in for the connector host's plugin API: the emitter of an access control item.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders;

import java.util.List;
import java.util.function.Consumer;

public interface AccessControlBuilder {

  AccessControlBuilder fields(Consumer<MapBuilder> fields);

  AccessControlBuilder metadata(Consumer<MapBuilder> metadata);

  AccessControlBuilder addAllInbound(List<String> inbound);

  AccessControlBuilder addAllOutbound(List<String> outbound);

  AccessControlBuilder withIsLeafNode(boolean leafNode);

  void emit();
}
