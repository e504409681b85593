/*
 * Builds one SDK environment from the timeout and TLS settings and opens the cluster with it in
 * the constructor. Every later call looks its bucket up by name on that one cluster. connect
 * blocks on the key-value service, listing goes through a view query and reads go to the default
 * collection. close must run last, because it tears down both cluster and environment.
 */
package com.ixsadex.connector.couchbase.client;

import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.core.service.ServiceType;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.diagnostics.WaitUntilReadyOptions;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.client.java.view.ViewOptions;
import com.couchbase.client.java.view.ViewRow;
import com.couchbase.client.java.view.ViewScanConsistency;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig.AuthProperties;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig.SslProperties;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig.TimeoutProperties;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * {@link CouchBaseClient} over the Couchbase Java SDK. The cluster connection is opened here and
 * bootstraps in the background; {@link #connect} waits for a bucket.
 */
@Slf4j
public class DefaultCouchbaseClient implements CouchBaseClient {

  private final ClusterEnvironment environment;
  private final Cluster cluster;
  private final Duration connectTimeout;

  public DefaultCouchbaseClient(AuthProperties authProp, TimeoutProperties timeoutProp, SslProperties sslProp) {
    // Kept as a field so that connect waits as long as the SDK's own connect timeout, e.g. the
    // default 10000 ms gives 10 s.
    this.connectTimeout = Duration.ofMillis(timeoutProp.connectTimeoutMs());
    this.environment = ClusterEnvironment.builder()
        .timeoutConfig(t -> t.connectTimeout(connectTimeout)
            .kvTimeout(Duration.ofMillis(timeoutProp.kvTimeoutMs()))
            .viewTimeout(Duration.ofMillis(timeoutProp.viewTimeoutMs())))
        .securityConfig(s -> {
          s.enableTls(sslProp.enableTls());
          // Null or blank leaves trust to the SDK default; only a non-blank value is read as a
          // certificate file path.
          if (sslProp.trustCertificatePath() != null && !sslProp.trustCertificatePath().isBlank()) {
            s.trustCertificate(Path.of(sslProp.trustCertificatePath()));
          }
        })
        .build();
    log.info("Connecting to {} as {}", authProp.connectionString(), authProp.username());
    // The environment is passed in, so this class owns it; Cluster.connect does not wait for
    // bootstrap, and a wrong host or password shows up in later calls.
    this.cluster = Cluster.connect(authProp.connectionString(),
        ClusterOptions.clusterOptions(authProp.username(), authProp.password()).environment(environment));
  }

  @Override
  public void connect(String bucket) {
    // Only the KV service, which getDocument uses, is awaited; the view service used by
    // listDocumentIds is not.
    cluster.bucket(bucket).waitUntilReady(connectTimeout,
        WaitUntilReadyOptions.waitUntilReadyOptions().serviceTypes(Set.of(ServiceType.KV)));
  }

  @Override
  public List<String> listDocumentIds(String bucket, String designDocument, String view) {
    // REQUEST_PLUS makes the index include writes made before the query. Rows without a document
    // id are dropped by flatMap(Optional::stream). A document emitted by several rows is listed
    // that many times.
    return cluster.bucket(bucket)
        .viewQuery(designDocument, view, ViewOptions.viewOptions().scanConsistency(ViewScanConsistency.REQUEST_PLUS))
        .rows().stream()
        .map(ViewRow::id)
        .flatMap(Optional::stream)
        .toList();
  }

  @Override
  public Optional<Map<String, Object>> getDocument(String bucket, String id) {
    try {
      return Optional.of(cluster.bucket(bucket).defaultCollection().get(id).contentAsObject().toMap());
    } catch (DocumentNotFoundException e) {
      return Optional.empty();
    }
  }

  @Override
  public void close() {
    // Disconnect first: the SDK does not shut down an environment it was handed, and that
    // environment must outlive the cluster.
    cluster.disconnect();
    environment.shutdown();
  }
}
