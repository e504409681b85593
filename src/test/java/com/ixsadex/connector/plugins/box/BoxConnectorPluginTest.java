/*
 * Each test writes a small file tree and the box.json resource into a temp dir, serves them with
 * BoxStandIn on a free port, then runs the connector through Host. config builds the properties
 * from the items to crawl, the trimming flag and a refresh token, reading folderDocuments at call
 * time; the helpers reduce output lines to paths, per-item outcomes and access-control edges.
 * Tests cover a full OAuth crawl, where ACLs come from, folder indexing, an event-driven second
 * run from the checkpoint, parsing a listing with a web link, and validation errors.
 */
package com.ixsadex.connector.plugins.box;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connector.plugins.box.helper.GsonDeserializer;
import com.ixsadex.connector.plugins.box.response.Item;
import com.ixsadex.connector.plugins.box.response.PaginatedMarkerResponse;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.box.BoxStandIn;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxConnectorPluginTest {

  @TempDir
  Path dir;

  private Path data;
  private BoxStandIn box;
  /**
   * Read by config when a run is built, so a test must set it first; JUnit makes a new instance
   * per test, so it starts as true each time.
   */
  private boolean folderDocuments = true;

  @BeforeEach
  void startBox() throws IOException {
    data = dir.resolve("data");
    write("readme.txt", "top level readme");
    write("Docs/plan.txt", "Quarterly plan");
    // notes.tmp is dropped by its extension, and big.log, at 300 bytes, is over the 100-byte limit
    // in config.
    write("Docs/notes.tmp", "scratch");
    write("Docs/big.log", "x".repeat(300));
    write("Docs/Reports/q3.csv", "Q3 numbers");
    write("Shared/welcome.md", "Welcome to the team");
    // Copied out of the resources so a test can edit it between runs.
    try (InputStream in = getClass().getResourceAsStream("/box/box.json")) {
      Files.write(data.resolve("box.json"), in.readAllBytes());
    }
    box = new BoxStandIn(data).start(0);
  }

  @AfterEach
  void stopBox() {
    box.stop();
  }

  private void write(String path, String text) throws IOException {
    Path file = data.resolve(path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /**
   * pageSize 2 and maxSizeBytes 100 keep paging and the size limit in play for this small tree;
   * tmp is the excluded extension.
   */
  private Map<String, Object> config(List<String> items, boolean trimming, String refreshToken) {
    return Map.of("id", "box", "parserId", "default", "properties", Map.of(
        "application", Map.of("boxItems", items, "indexFolderMetadata", folderDocuments,
            "excludedFileExtensions", List.of("tmp")),
        "authenticationProperties", Map.of("apiKey", "box-client", "apiSecret", "box-secret",
            "oAuthProperties", Map.of("refreshToken", refreshToken)),
        "connectionsConfig", Map.of("baseUrl", box.baseUrl(), "tokenUrl", box.tokenUrl(), "pageSize", 2),
        "incrementalCrawlingConfig", Map.of(),
        "proxyProperties", Map.of(),
        "sizeLimitProperties", Map.of("maxSizeBytes", 100),
        "securityTrimmingProperties", Map.of("enableSecurityTrimming", trimming)));
  }

  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    return new Host(BoxConnectorPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  private static Map<?, ?> map(Map<String, Object> line, String key) {
    return (Map<?, ?>) line.get(key);
  }

  /** Item paths by id, from the candidates' metadata. */
  private static Map<Object, Object> paths(List<Map<String, Object>> lines) {
    // Only candidates whose metadata has relativePath count; a later candidate for the same id
    // overwrites the earlier path.
    Map<Object, Object> paths = new HashMap<>();
    lines.stream().filter(l -> "candidate".equals(l.get("kind")) && map(l, "metadata").containsKey("relativePath"))
        .forEach(l -> paths.put(l.get("id"), map(l, "metadata").get("relativePath")));
    return paths;
  }

  /** What came out for each file and folder, by path: kind, then the ACLs or the skip conditions. */
  private static Map<Object, String> items(List<Map<String, Object>> lines) {
    Map<Object, Object> paths = paths(lines);
    // ACLs go into a TreeSet, sorted and without duplicates, so the string is stable, e.g. content
    // [2002, system_user]; skips show their conditions instead, the TreeMap sorts by path and the
    // later line for a path wins.
    return lines.stream().filter(l -> Set.of("content", "document", "skip").contains(l.get("kind"))
            && paths.containsKey(l.get("id")))
        .collect(Collectors.toMap(l -> paths.get(l.get("id")),
            l -> l.get("kind") + " " + (l.containsKey("acls") ? new TreeSet<>((List<?>) l.get("acls"))
                : l.get("conditions")), (a, b) -> b, TreeMap::new));
  }

  private static Map<Object, Object> accessControls(List<Map<String, Object>> lines) {
    // Each access-control id mapped to its outbound ids, for a user the groups it belongs to.
    return lines.stream().filter(l -> "access-control".equals(l.get("kind")))
        .collect(Collectors.toMap(l -> l.get("id"), l -> l.get("outbound"), (a, b) -> b, TreeMap::new));
  }

  private static List<Map<String, Object>> ofKind(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind"))).collect(Collectors.toList());
  }

  @Test
  void crawlsTheTreeWithOAuth() {
    // Trimming on and no boxItems given; refresh-admin is the refresh token the server accepts.
    List<Map<String, Object>> lines = run(config(List.of(), true, "refresh-admin"), null);

    assertEquals(List.of(), lines.get(0).get("errors"));
    Map<Object, String> items = items(lines);
    assertEquals("content [1001]", items.get("/0/readme.txt"));
    assertEquals("skip [excluded-extension]", items.get("/0/Docs/notes.tmp"));
    assertEquals("skip [too-large]", items.get("/0/Docs/big.log"));
    assertEquals("document [1001]", items.get("/0/Docs/"));
    assertEquals("document [1001]", items.get("/0/Docs/Reports/"));
    assertTrue(items.get("/0/Docs/Reports/q3.csv").startsWith("content"));
    Map<String, Object> plan = ofKind(lines, "content").stream()
        .filter(l -> "/0/Docs/plan.txt".equals(map(l, "fields").get("relativePath"))).findFirst().orElseThrow();
    assertEquals("Quarterly plan", plan.get("head"));
    assertEquals("plan.txt", map(plan, "fields").get("fileName"));
    assertEquals("admin@example.com", map(plan, "fields").get("ownerLogin"));
    // 14 is the byte length of Quarterly plan.
    assertEquals(14L, ((Number) map(plan, "fields").get("size")).longValue());

    // users with their groups, groups; the inactive user is a skip
    assertEquals(Map.of("1001", List.of("2001"), "1002", List.of("2001", "2002"), "2001", List.of(),
        "2002", List.of()), accessControls(lines));
    // User 1003 comes out as a skip and has no access-control entry above.
    assertTrue(ofKind(lines, "skip").stream().anyMatch(l -> "1003".equals(l.get("id"))));
  }

  @Test
  void aclsComeFromTheItemsOwnCollaborationsElseFromItsFolder() {
    List<Map<String, Object>> lines = run(config(List.of(), false, "refresh-admin"), null);

    Map<Object, String> items = items(lines);
    // no collaborations up to the root: the user the crawl runs as
    assertEquals("content [1001]", items.get("/0/Docs/Reports/q3.csv"));
    // its own collaborations, plus the user whose connection reads them
    assertEquals("content [2002, system_user]", items.get("/0/Docs/plan.txt"));
    // the folder's collaborations, handed down
    assertEquals("document [1002, 2001, system_user]", items.get("/0/Shared/"));
    assertEquals("content [1002, 2001, system_user]", items.get("/0/Shared/welcome.md"));
    // without security trimming no users or groups are read
    assertEquals(Map.of(), accessControls(lines));
  }

  @Test
  void foldersAreCrawledButNotIndexedWithoutIndexFolderMetadata() {
    folderDocuments = false;
    List<Map<String, Object>> lines = run(config(List.of(), false, "refresh-admin"), null);
    // No document lines at all, yet the file under Docs/Reports is still reached, so folders are
    // still walked.
    assertEquals(List.of(), ofKind(lines, "document"));
    assertTrue(items(lines).get("/0/Docs/Reports/q3.csv").startsWith("content"));
  }

  @Test
  void secondRunReadsTheEventsFromTheCheckpoint() throws IOException {
    Path state = dir.resolve("state.json");
    List<String> docs = List.of();
    // Finds q3.csv's id by its path in the first run's candidates, for the delete check later.
    Object q3 = paths(run(config(docs, true, "refresh-admin"), state)).entrySet().stream()
        .filter(e -> e.getValue().equals("/0/Docs/Reports/q3.csv")).findFirst().orElseThrow().getKey();

    // Changes between runs: a new file, a removed file, one user removed and group 2003 added.
    write("Shared/new.md", "new in a shared folder");
    Files.delete(data.resolve("Docs/Reports/q3.csv"));
    JsonObject conf = JsonParser.parseString(Files.readString(data.resolve("box.json"))).getAsJsonObject();
    // Drops the third user of the array, which the delete check below expects to be 1003.
    conf.getAsJsonArray("users").remove(2);
    conf.getAsJsonArray("groups").add(JsonParser.parseString("{\"id\": \"2003\", \"name\": \"Ops\"}"));
    Files.writeString(data.resolve("box.json"), conf.toString());

    List<Map<String, Object>> second = run(config(docs, true, "refresh-admin"), state);
    // the new file, fetched for its owner, with its folder's collaborators
    Map<String, Object> added = ofKind(second, "content").stream()
        .filter(l -> "/0/Shared/new.md".equals(map(l, "fields").get("relativePath"))
            && "1001".equals(map(l, "fields").get("userId"))).findFirst().orElseThrow();
    assertEquals(Set.of("1001", "1002", "2001"), Set.copyOf((List<?>) added.get("acls")));
    // The delete matches by item id, the one found in the first run.
    assertEquals(List.of(Map.of("id", q3)), ofKind(second, "delete").stream().map(l -> l.get("query")).toList());
    assertEquals(List.of("1003"), ofKind(second, "delete-access-control").stream().map(l -> l.get("id")).toList());
    assertTrue(second.stream().anyMatch(l -> "candidate".equals(l.get("kind"))
        && map(l, "metadata").get("_input_type_").toString().endsWith("GroupIncrementalInput")
        && "2003".equals(map(l, "metadata").get("groupId"))));
    assertTrue(accessControls(second).containsKey("2003"));

    // the checkpoint kept for the next run is past these four events
    Map<?, ?> checkpoint = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) Host.readJson(state).get("content"))
        .get("checkpoints")).get("checkpoint");
    assertEquals("4", checkpoint.get("streamPosition"));
  }

  /** The stand-in serves files and folders only, so a page holding a web link is parsed here. */
  @Test
  void aListingWithAWebLinkKeepsItsFilesAndFolders() {
    // The web_link entry comes back as null, hence the nonNull filter; folder 5 and file 7 keep
    // their order.
    PaginatedMarkerResponse<Item> page = GsonDeserializer.deserialize("{\"entries\":[{\"type\":\"folder\",\"id\":\"5\"},"
        + "{\"type\":\"web_link\",\"id\":\"9\"},{\"type\":\"file\",\"id\":\"7\"}]}",
        new TypeToken<PaginatedMarkerResponse<Item>>() {}.getType());
    assertEquals(List.of("5", "7"), page.entries.stream().filter(Objects::nonNull).map(i -> i.id).toList());
  }

  @Test
  void validatorReportsAMissingFolderAndARefusedToken() {
    // Item 123 is not on the server, so a 404 is reported on boxItems; folder/12 is not a bare id
    // and is reported on the same field.
    Map<?, ?> missing = (Map<?, ?>) ((List<?>) run(config(List.of("123"), false, "refresh-admin"), null)
        .get(0).get("errors")).get(0);
    assertEquals("boxItems", missing.get("field"));
    assertTrue(missing.get("message").toString().contains("404"), missing.toString());
    Map<?, ?> notAnId = (Map<?, ?>) ((List<?>) run(config(List.of("folder/12"), false, "refresh-admin"), null)
        .get(0).get("errors")).get(0);
    assertEquals("boxItems", notAnId.get("field"));

    // A refresh token the server rejects gives not-valid-user on field user, and no content is
    // emitted.
    List<Map<String, Object>> refused = run(config(List.of(), false, "stolen-token"), null);
    Map<?, ?> user = (Map<?, ?>) ((List<?>) refused.get(0).get("errors")).get(0);
    assertEquals("user", user.get("field"));
    assertEquals("not-valid-user", user.get("code"));
    assertEquals(List.of(), ofKind(refused, "content"));
  }
}
