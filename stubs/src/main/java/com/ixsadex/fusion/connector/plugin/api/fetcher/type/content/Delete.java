// Stand-in for the connector host's plugin API: a delete of an item, or of the items a query matches.
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import java.util.Map;
import java.util.Set;

public interface Delete {

  interface Emitter {
    Emitter withConditions(Set<String> conditions);

    Emitter withQuery(Map<String, Object> query, boolean matchAll);

    void emit();
  }
}
