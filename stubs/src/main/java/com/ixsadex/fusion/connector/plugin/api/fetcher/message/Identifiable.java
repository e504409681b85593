// Stand-in for the connector host's plugin API: anything with an item id.
package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

public interface Identifiable {

  String getId();
}
