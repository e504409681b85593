/*
 * Runs the Couchbase connector through Host against an in-process CouchbaseMock whose bucket
 * library is loaded from the test resources. One server lives for the whole class; each test
 * builds the connector config with config and reads Host's output lines, grouping them by kind
 * with byKind. The crawl test runs twice over one state file so a document removed in between
 * comes out as a delete, and the validator test checks when refused credentials are reported.
 */
package com.ixsadex.connector.couchbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.couchbase.client.java.Cluster;
import com.couchbase.mock.CouchbaseMock;
import com.ixsadex.connector.couchbase.config.CouchBaseConfig;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.stubs.couchbase.CouchbaseMockLauncher;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Couchbase connector against CouchbaseMock, its bucket filled from src/test/resources/couchbase. */
class CouchBasePluginTest {

  static CouchbaseMock mock;
  static String connectionString;

  @TempDir
  Path dir;

  @BeforeAll
  static void startMock() throws Exception {
    mock = CouchbaseMockLauncher.start(0, "library", "secret",
        Path.of(CouchBasePluginTest.class.getResource("/couchbase").toURI()));
    // The =manager suffix tells the SDK that this port, the one CouchbaseMock reports as its HTTP
    // port, is the manager port.
    connectionString = "couchbase://127.0.0.1:" + mock.getHttpPort() + "=manager";
  }

  @AfterAll
  static void stopMock() {
    mock.stop();
  }

  /**
   * Only the password varies, so a test can pair the accepted credentials with a refused one.
   */
  static Map<String, Object> config(String password) {
    return Map.of("id", "couchbase-test", "properties", Map.of(
        "authProp", Map.of("connectionString", connectionString, "username", "library", "password", password),
        "timeoutProp", Map.of("connectTimeoutMs", 3000, "viewTimeoutMs", 3000),
        "sslProp", Map.of(),
        "bucket", "library", "designDocument", "all", "view", "ids"));
  }

  /**
   * Keys lines by id and keeps their fields; Collectors.toMap throws on a duplicate id, so each id
   * may appear only once per kind.
   */
  static Map<String, Object> byKind(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind"))).collect(Collectors.toMap(l -> (String) l.get("id"),
        l -> l.get("fields")));
  }

  @Test
  void readsEveryDocumentOfTheBucketWithItsFieldsAndDeletesOneThatIsGone() {
    // The state file carries what the first run kept into the second, which is how the second
    // spots the removed document.
    Path state = dir.resolve("state.json");
    List<Map<String, Object>> lines = new Host(CouchBasePlugin.class, config("secret"),
        new LocalBlobResourceClient(dir), state, System.out).run();

    assertEquals(List.of(), lines.get(0).get("errors"));
    Map<String, Object> documents = byKind(lines, "document");
    // Three documents, read through the ids view of the all design document as set in config.
    assertEquals(3, documents.size());
    assertEquals(Map.of("type", "book", "title", "Dune", "year", 1965, "tags", List.of("sf", "classic")),
        documents.get("book-1"));
    assertEquals(Map.of("type", "book", "title", "Emma", "year", 1815, "author", Map.of("name", "Jane Austen")),
        documents.get("book-2"));
    assertEquals(Map.of("type", "author", "name", "Ursula K. Le Guin", "active", false), documents.get("author-1"));

    // The next run fetches the kept items again: one removed from the bucket comes out as a delete.
    try (var admin = new Admin()) {
      // Removed through a separate SDK connection, closed before the next run starts.
      admin.cluster.bucket("library").defaultCollection().remove("book-2");
    }
    List<Map<String, Object>> next = new Host(CouchBasePlugin.class, config("secret"),
        new LocalBlobResourceClient(dir), state, System.out).run();
    // Only book-2 turns into a delete; the remaining two still come out as documents.
    assertEquals(List.of("book-2"), List.copyOf(byKind(next, "delete").keySet()));
    assertEquals(2, byKind(next, "document").size());
  }

  @Test
  void validatorReportsRefusedCredentialsOnlyWhenItRuns() {
    CouchBaseConfig config = ModelGenerator.generate(CouchBaseConfig.class, config("wrong"));
    // One provider supplies the client to both validators below.
    CouchBaseClientProvider clients = new CouchBaseClientProvider(config);

    // The supplier passed to validateConfig decides whether the connection check runs: true tries
    // the bucket and reports connection-error, false returns no errors though the password is
    // still wrong.
    List<ValidationError> errors = new CouchBaseValidationComponent(config, clients.get())
        .validateConfig(() -> true).getErrors();
    assertEquals(1, errors.size());
    assertEquals("connection-error", errors.get(0).getCode());
    assertTrue(errors.get(0).getMessage().startsWith("Could not connect to bucket library"), errors.get(0).getMessage());

    assertEquals(List.of(), new CouchBaseValidationComponent(config, clients.get()).validateConfig(() -> false).getErrors());
  }

  /** A client of the test's own, to change the bucket between runs. */
  static final class Admin implements AutoCloseable {
    /**
     * Connects with the accepted credentials, independently of the connector's own client.
     */
    final Cluster cluster = Cluster.connect(connectionString, "library", "secret");

    @Override
    public void close() {
      cluster.disconnect();
    }
  }
}
