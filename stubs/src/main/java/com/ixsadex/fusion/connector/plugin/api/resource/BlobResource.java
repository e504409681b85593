// Stand-in for the connector host's plugin API: a blob kept in the host's blob store.
package com.ixsadex.fusion.connector.plugin.api.resource;

public interface BlobResource {

  String getId();
}
