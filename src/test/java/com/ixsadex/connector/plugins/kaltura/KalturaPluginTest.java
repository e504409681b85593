/*
 * Runs KalturaPlugin through Host against a local HTTP server started from KalturaStandIn. The
 * server serves entries from a JSON file copied per test from the kaltura/kaltura.json resource,
 * and edit rewrites that file between runs. Each test starts the server on a free port first and
 * stops it afterwards. Settings come from config, and the host's output lines are read by kind
 * through ids and documents. Runs that share a state file show what a second crawl emits: only
 * changed entries, and deletes for entries that were removed or newly excluded.
 */
package com.ixsadex.connector.plugins.kaltura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.kaltura.KalturaStandIn;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KalturaPluginTest {

  @TempDir
  Path dir;

  /**
   * The file the server reads its entries from; the tests that edit it between runs expect the
   * next run to see the change.
   */
  private Path data;
  private KalturaStandIn kaltura;

  @BeforeEach
  void startKaltura() throws IOException {
    data = dir.resolve("kaltura.json");
    try (InputStream in = getClass().getResourceAsStream("/kaltura/kaltura.json")) {
      Files.write(data, in.readAllBytes());
    }
    // Port 0 lets the system pick a free port, and endpoint() gives the address to use.
    kaltura = new KalturaStandIn(data).start(0);
  }

  @AfterEach
  void stopKaltura() {
    kaltura.stop();
  }

  /**
   * pageSize 2 forces paging over the six listed entries, and excludedIds names entries to leave
   * out of the crawl.
   */
  private Map<String, Object> config(String endpoint, String secret, List<String> excludedIds) {
    return Map.of("id", "kaltura", "properties", Map.of(
        "authenticationProperties", Map.of("endpoint", endpoint, "userId", "ada", "userSecret", secret,
            "partnerId", 4242),
        "applicationProperties", Map.of("excludedIds", excludedIds, "pageSize", 2),
        "proxyProperties", Map.of()));
  }

  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    return new Host(KalturaPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  private static List<Object> ids(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind"))).map(l -> l.get("id")).collect(Collectors.toList());
  }

  /**
   * Indexes document lines by id; if an id repeats, the later line wins.
   */
  private static Map<Object, Map<String, Object>> documents(List<Map<String, Object>> lines) {
    Map<Object, Map<String, Object>> documents = new HashMap<>();
    lines.stream().filter(l -> "document".equals(l.get("kind"))).forEach(l -> documents.put(l.get("id"), l));
    return documents;
  }

  /**
   * The assertion makes a fixture change that breaks the search text fail the test, instead of
   * leaving the data silently unchanged.
   */
  private void edit(String from, String to) throws IOException {
    String before = Files.readString(data);
    assertTrue(before.contains(from));
    Files.writeString(data, before.replace(from, to));
  }

  @Test
  void crawlsEntriesWithCategoriesMetadataAndAcls() {
    // 0_draft is excluded, so it must appear neither as a candidate nor as a document.
    List<Map<String, Object>> lines = run(config(kaltura.endpoint(), "kaltura-secret", List.of("0_draft")), null);

    assertEquals(List.of(), lines.get(0).get("errors"));
    // 6 entries on 3 pages of 2 (the first page by createdAt, the others come in parallel); the excluded one is
    // not listed
    Set<Object> entries = Set.of("0_outro", "0_intro", "0_search", "0_launch", "0_logo", "0_podcast");
    List<Object> candidates = ids(lines, "candidate");
    // The seed candidate fetch-initial-candidates comes first, then the first page in creation
    // order.
    assertEquals(List.of("fetch-initial-candidates", "0_outro", "0_intro"), candidates.subList(0, 3));
    // Seven is the seed plus the six entries.
    assertEquals(7, candidates.size());
    // Later pages arrive in no fixed order, so only the set is compared.
    assertEquals(entries, Set.copyOf(candidates.subList(1, 7)));
    assertEquals(6, ids(lines, "document").size());
    assertEquals(entries, Set.copyOf(ids(lines, "document")));

    Map<String, Object> intro = documents(lines).get("0_intro");
    Map<?, ?> fields = (Map<?, ?>) intro.get("fields");
    assertEquals("Intro to the platform", fields.get("name"));
    assertEquals(List.of("Training"), fields.get("category_name"));
    assertEquals(List.of("Academy>Training"), fields.get("category_fullName"));
    assertEquals("Beginner", fields.get("metadata_Level"));
    // Every content document carries this type marker, unlike the ACL items.
    assertEquals("contentDocument", fields.get("_lw_document_type_s"));
    // category users, entitled users, publisher administrators
    Set<String> acls = Set.of("ada", "bob", "carol", "erin");
    assertEquals(acls, Set.copyOf((List<?>) intro.get("acls")));
    // The document is found by equality, and its ACL lines must follow it directly, one per user
    // in its ACL list.
    int at = lines.indexOf(intro);
    List<Map<String, Object>> after = lines.subList(at + 1, at + 1 + acls.size());
    assertEquals(acls, after.stream().map(l -> l.get("id")).collect(Collectors.toSet()));
    after.forEach(l -> {
      assertEquals("graph-access-control", l.get("kind"));
      // Each user line has the same three fields, differing only in the user id.
      assertEquals(Map.of("type_s", "kaltura-user", "userId_s", l.get("id"), "_lw_document_type_s", "aclDocument"),
          l.get("fields"));
    });

    Map<?, ?> search = documents(lines).get("0_search");
    // An entry in two categories gets both names, in the order the entry lists them.
    assertEquals(List.of("Training", "Marketing"), ((Map<?, ?>) search.get("fields")).get("category_name"));
    assertEquals(Set.of("ada", "bob", "carol", "dave"), Set.copyOf((List<?>) search.get("acls")));
  }

  @Test
  void secondRunEmitsOnlyEntriesWhoseFieldsOrAclsChanged() throws IOException {
    Path state = dir.resolve("state.json");
    run(config(kaltura.endpoint(), "kaltura-secret", List.of()), state);
    // Changes the description of 0_search only.
    edit("Relevancy tuning", "Relevancy tuning, part 2");
    // an ACL change only: a new user in Marketing, where 0_search and 0_launch are
    edit("\"users\": [\"dave\"]", "\"users\": [\"dave\", \"erin\"]");

    List<Map<String, Object>> lines = run(config(kaltura.endpoint(), "kaltura-secret", List.of()), state);

    // 0_search changed a field and 0_launch only its ACL, so no other entry is emitted again.
    assertEquals(Set.of("0_search", "0_launch"), documents(lines).keySet());
    assertEquals("Relevancy tuning, part 2", ((Map<?, ?>) documents(lines).get("0_search").get("fields"))
        .get("description"));
    assertTrue(((List<?>) documents(lines).get("0_launch").get("acls")).contains("erin"));
    assertEquals(List.of(), ids(lines, "delete"));
    assertEquals(List.of(), ids(lines, "error"));
  }

  @Test
  void removedAndExcludedEntriesAreDeleted() throws IOException {
    Path state = dir.resolve("state.json");
    run(config(kaltura.endpoint(), "kaltura-secret", List.of()), state);
    // Relies on the fixture keeping each entry on one line, so removing that line removes the
    // whole entry.
    String logo = Files.readAllLines(data).stream().filter(l -> l.contains("\"0_logo\"")).findFirst().orElseThrow();
    // Removes the line together with its newline.
    edit(logo + "\n", "");

    // 0_logo is gone from the data and 0_podcast is newly excluded, so both must be deleted, and
    // nothing else changed.
    List<Map<String, Object>> lines = run(config(kaltura.endpoint(), "kaltura-secret", List.of("0_podcast")), state);

    // TreeSets compare the ids without regard to order.
    assertEquals(new TreeSet<>(List.of("0_logo", "0_podcast")), new TreeSet<>(ids(lines, "delete")));
    assertEquals(List.of(), ids(lines, "document"));
    assertEquals(List.of(), ids(lines, "error"));
  }

  @Test
  void aFailedDiscoveryIsAnErrorOfTheSeedAndNoDelete() throws IOException {
    // an answer the client can't read: media.list fails, media.get of the seed's id would say "not found"
    edit("\"createdAt\": 1700000400", "\"createdAt\": \"yesterday\"");

    List<Map<String, Object>> lines = run(config(kaltura.endpoint(), "kaltura-secret", List.of()), null);

    // The error is reported on the seed, and no entries are deleted just because the listing could
    // not be read.
    assertEquals(List.of("fetch-initial-candidates"), ids(lines, "error"));
    assertEquals(List.of(), ids(lines, "delete"));
  }

  @Test
  void validatorReportsARefusedSessionAsCredentialErrorAndOtherFailuresAsSettingsError() throws IOException {
    // A wrong secret makes the server refuse the session, and the first validation error is a
    // credential error.
    Map<?, ?> refused = (Map<?, ?>) ((List<?>) run(config(kaltura.endpoint(), "wrong-secret", List.of()), null)
        .get(0).get("errors")).get(0);
    assertEquals("credential-error", refused.get("code"));
    assertTrue(((String) refused.get("message")).contains("Invalid KS"));

    // Binding port 0 and closing the socket leaves a port that most likely refuses connections.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Map<?, ?> unreachable = (Map<?, ?>) ((List<?>) run(config("http://127.0.0.1:" + closedPort + "/",
        "kaltura-secret", List.of()), null).get(0).get("errors")).get(0);
    // An unreachable endpoint counts as a settings error, not a credential error.
    assertEquals("settings-error", unreachable.get("code"));
  }
}
