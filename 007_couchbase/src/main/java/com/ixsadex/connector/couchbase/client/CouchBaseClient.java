package com.ixsadex.connector.couchbase.client;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A connection to a Couchbase cluster: reads a bucket's documents by key, and lists them through a view.
 */
public interface CouchBaseClient extends AutoCloseable {

  /** Waits until the bucket can be read; throws when it can't be within the connect timeout. */
  void connect(String bucket);

  /** The document ids of the view's rows, in the view's order. */
  List<String> listDocumentIds(String bucket, String designDocument, String view);

  /** The document's JSON fields; empty when the bucket holds no document of that id. */
  Optional<Map<String, Object>> getDocument(String bucket, String id);

  /** Disconnects from the cluster. */
  @Override
  void close();
}
