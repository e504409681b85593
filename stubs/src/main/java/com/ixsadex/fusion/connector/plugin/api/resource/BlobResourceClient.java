// Stand-in for the connector host's plugin API: the host's blob store, as plugins see it.
package com.ixsadex.fusion.connector.plugin.api.resource;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

public interface BlobResourceClient {

  Optional<BlobResource> getById(String id);

  List<BlobResource> getByType(String type);

  /** The caller closes the stream. */
  Optional<InputStream> getInputStream(String id);
}
