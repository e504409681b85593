// Stands in for a Couchbase cluster to try the Couchbase connector (007_couchbase) on: starts CouchbaseMock
// (a real key-value and view server, no N1QL) with one bucket filled from a folder,
// CouchbaseMockLauncher <port> <bucket> <password> <data folder>.
package com.ixsadex.stubs.couchbase;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.mock.Bucket;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

/**
 * Each {@code <id>.json} file of the data folder is stored as the document {@code <id>}; each
 * {@code _design/<name>.json} file is put as the design document {@code <name>} (views). The cluster's
 * connection string is {@code couchbase://127.0.0.1:<port>=manager} (port 0: a free port), the user
 * is the bucket's name.
 */
public final class CouchbaseMockLauncher {

  private CouchbaseMockLauncher() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("Usage: CouchbaseMockLauncher <port> <bucket> <password> <data folder>");
      System.exit(2);
    }
    CouchbaseMock mock = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
    System.out.println("Connection string: couchbase://127.0.0.1:" + mock.getHttpPort() + "=manager");
    System.out.println("Ctrl-C stops it.");
    Runtime.getRuntime().addShutdownHook(new Thread(mock::stop));
    Thread.currentThread().join();
  }

  /** Starts the mock with the bucket and fills it from the data folder; stop() stops it. */
  public static CouchbaseMock start(int port, String bucket, String password, Path dataFolder) throws Exception {
    if (port == 0) {
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
    }
    BucketConfiguration config = new BucketConfiguration();
    config.name = bucket;
    config.password = password;
    config.type = Bucket.BucketType.COUCHBASE;
    config.numNodes = 1;
    config.numReplicas = 0;
    config.numVBuckets = 64;
    config.hostname = "127.0.0.1";
    CouchbaseMock mock = new CouchbaseMock(port, List.of(config));
    mock.start();
    mock.waitForStartup();
    String base = "http://127.0.0.1:" + mock.getHttpPort() + "/" + bucket + "/_design/";
    String auth = "Basic " + Base64.getEncoder().encodeToString((bucket + ":" + password).getBytes(StandardCharsets.UTF_8));
    HttpClient http = HttpClient.newHttpClient();
    Path design = dataFolder.resolve("_design");
    if (Files.isDirectory(design)) {
      try (Stream<Path> files = Files.list(design)) {
        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
          HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(base + id(file)))
              .header("Authorization", auth).header("Content-Type", "application/json")
              .PUT(HttpRequest.BodyPublishers.ofFile(file)).build(), HttpResponse.BodyHandlers.ofString());
          if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("Design document " + file + ": " + response.body());
          }
        }
      }
    }
    Cluster cluster = Cluster.connect("couchbase://127.0.0.1:" + mock.getHttpPort() + "=manager", bucket, password);
    try (Stream<Path> files = Files.list(dataFolder)) {
      Collection collection = cluster.bucket(bucket).defaultCollection();
      for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
        collection.upsert(id(file), JsonObject.fromJson(Files.readString(file)));
      }
    } finally {
      cluster.disconnect(Duration.ofSeconds(5));
    }
    return mock;
  }

  private static String id(Path file) {
    return file.getFileName().toString().replaceFirst("\\.json$", "");
  }
}
