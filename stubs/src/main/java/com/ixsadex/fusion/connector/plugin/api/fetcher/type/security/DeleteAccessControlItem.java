// Stand-in for the connector host's plugin API: a delete of access control items.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import java.util.Map;
import java.util.Set;

public interface DeleteAccessControlItem {

  interface Emitter {
    Emitter withConditions(Set<String> conditions);

    Emitter withQuery(Map<String, Object> query, boolean matchAll);

    Emitter withDeleteChildrenFromInbound(int depth);

    Emitter withDeleteChildrenFromOutbound(int depth);

    Emitter withDeleteInCascadeFromInbound();

    Emitter withDeleteInCascadeFromOutbound();

    Emitter withDeleteReferenceFromInbound();

    Emitter withDeleteReferenceFromOutbound();

    Emitter withSkipDeleteItem();

    void emit();
  }
}
