/*
 * Copies the test resource tree into a temporary directory, starts SitecoreStandIn on it (a REST
 * service plus H2 tables), and runs the connector inside Host with a config built per test. The
 * first run crawls the item paths and stores checkpoints in a state file. Appending entries to
 * history.jsonl then makes the second run, given the same state file, report only the added,
 * changed and deleted items. outcome and fields reduce the emitted lines to the id, kind and
 * reasons, and to the field map of one item.
 */
package com.ixsadex.connector.plugins.sitecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.sitecore.SitecoreStandIn;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Sitecore connector through the host stand-in, against the Sitecore stand-in (REST service and
 * H2 tables) serving a copy of src/test/resources/sitecore.
 */
class SiteCorePluginTest {

  /**
   * HOME and FILES are the crawled item paths. ABOUT and TEAM are the fixed ids some items carry,
   * while the other ids come from id(path).
   */
  private static final String HOME = "/sitecore/content/Home";
  private static final String FILES = "/sitecore/media library/Files";
  private static final String ABOUT = "6f0e1b9a-2c44-4b7e-9d53-0a1b2c3d4e5f";
  private static final String TEAM = "7a1b2c3d-4e5f-4061-8293-a4b5c6d7e8f9";

  @TempDir
  Path dir;
  private Path data;
  private SitecoreStandIn sitecore;

  @BeforeEach
  void startStandIn() throws Exception {
    // The resources are copied so the test can append to history.jsonl without touching the files
    // on the classpath.
    Path source = Path.of(getClass().getResource("/sitecore").toURI());
    data = dir.resolve("data");
    try (Stream<Path> files = Files.walk(source)) {
      for (Path p : files.collect(Collectors.toList())) {
        Path target = data.resolve(source.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target);
        }
      }
    }
    sitecore = SitecoreStandIn.start(0, 0, data);
  }

  @AfterEach
  void stopStandIn() throws Exception {
    sitecore.stop();
  }

  /** The id an item gets from its path in the stand-in (no id in the history). */
  private static String id(String path) {
    // A name-based UUID of "item:" plus the lowercased path, so two paths that differ only in case
    // give the same id.
    return UUID.nameUUIDFromBytes(("item:" + path.toLowerCase()).getBytes()).toString();
  }

  /**
   * The password is a parameter so the validator test can pass a wrong one. A page size of 2 makes
   * the change query read several pages, and the checker settings match those in
   * SiteCoreCheckerTest.
   */
  private Map<String, Object> config(String password, List<String> itemPaths) {
    Map<String, Object> db = new HashMap<>();
    db.put("sitecoreDatabaseHost", "127.0.0.1");
    db.put("sitecoreDatabasePort", sitecore.dbPort());
    db.put("sitecoreDatabaseName", "sitecore_master");
    db.put("sitecoreDatabaseUsername", "sa");
    db.put("sitecoreDatabasePassword", "secret");
    db.put("sitecoreDatabaseMaxQuerySize", 2);
    db.put("sitecoreDatabaseUrl", "jdbc:h2:tcp://%s:%d/mem:%s;MODE=MSSQLServer");
    Map<String, Object> props = new HashMap<>();
    props.put("sitecoreServerURL", "http://127.0.0.1:" + sitecore.port());
    props.put("sitecoreUsername", "admin");
    props.put("sitecorePassword", password);
    props.put("itemPaths", itemPaths);
    props.put("sitecoreDatabase", "master");
    props.put("indexMetadata", false);
    props.put("databaseProperties", db);
    props.put("connections", Map.of());
    props.put("timeouts", Map.of());
    props.put("fetchRetryProperties", Map.of("maxRetries", 1, "delayMs", 10));
    props.put("sizeLimitProperties", Map.of("maxSizeBytes", 5000));
    props.put("extensionConfig", Map.of("excludedFileExtensions", List.of("exe")));
    props.put("regexConfig", Map.of("exclusiveRegexes", List.of(".*/Drafts(/.*)?")));
    props.put("depthLimitConfig", Map.of("maxDepth", 5));
    props.put("mimeTypeProperties", Map.of("excludedMimeTypes", List.of("image/png")));
    return Map.of("id", "sitecore", "parserId", "default", "coreProperties", Map.of("fetchSettings", Map.of()),
        "properties", props);
  }

  /**
   * A state path carries checkpoints from one run to the next, and null starts with none. The
   * console output goes to a null stream, and the run returns the emitted lines, whose first line
   * holds the errors.
   */
  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    return new Host(SiteCorePlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  /** Each emitted id (candidates aside) with its kind and, for skips and deletes, the reasons. */
  private static Map<String, String> outcome(List<Map<String, Object>> lines) {
    // Skips the first line (the error summary) and candidate lines. Lines that share an id are
    // joined with ", ", and the TreeMap sorts by id so the whole map compares equal to the
    // expected one.
    return lines.stream().skip(1).filter(l -> !"candidate".equals(l.get("kind")))
        .collect(Collectors.toMap(l -> (String) l.get("id"),
            l -> l.get("kind") + (l.containsKey("conditions") ? " " + l.get("conditions") : ""), (a, b) -> a + ", " + b,
            TreeMap::new));
  }

  private static Map<?, ?> fields(List<Map<String, Object>> lines, String id) {
    // The first non-candidate line for the id; orElseThrow fails the test when the item was not
    // emitted.
    return (Map<?, ?>) lines.stream().filter(l -> id.equals(l.get("id")) && !"candidate".equals(l.get("kind")))
        .findFirst().orElseThrow().get("fields");
  }

  @Test
  void crawlsTheTreeThenReadsTheChangesSinceEachCheckpoint() throws IOException {
    Path state = dir.resolve("state.json");
    // No state file exists yet, so this run crawls both paths in full.
    List<Map<String, Object>> lines = run(config("b", List.of(HOME, FILES)), state);

    assertEquals(List.of(), lines.get(0).get("errors"));
    // The media item is emitted as content keyed by this URL: "/-/media/", the report item's id
    // without dashes, then ".ashx".
    String media = "/-/media/" + id(FILES + "/report").replace("-", "") + ".ashx";
    Map<String, String> expected = new TreeMap<>();
    expected.put(id(HOME), "document");
    expected.put(ABOUT, "document");
    expected.put(TEAM, "document");
    expected.put(id(HOME + "/Archive"), "document");
    expected.put(id(HOME + "/Archive/2023"), "document");
    // Q1 is six names deep, one over maxDepth 5, and both Drafts items match the exclusion regex.
    expected.put(id(HOME + "/Archive/2023/Q1"), "skip [too-deep]");
    expected.put(id(HOME + "/Drafts"), "skip [matches-exclusion-regex]");
    expected.put(id(HOME + "/Drafts/Old page"), "skip [matches-exclusion-regex]");
    expected.put(id(FILES), "document");
    expected.put(media, "content");
    expected.put(id(FILES + "/logo"), "skip [excluded-mime-type]");
    expected.put(id(FILES + "/setup"), "skip [excluded-extension]");
    expected.put(id(FILES + "/big"), "skip [too-large]");
    // Each crawled item path gets its own checkpoint, named with the prefix and the path's id.
    expected.put("sitecore_checkpoint_" + id(HOME), "checkpoint");
    expected.put("sitecore_checkpoint_" + id(FILES), "checkpoint");
    assertEquals(expected, outcome(lines));

    // Fields as the field processors make them.
    Map<?, ?> home = fields(lines, id(HOME));
    assertEquals("Welcome", home.get("Title"));
    assertEquals(true, home.get("Show in menu"));
    assertEquals("2024-05-01T09:30:00Z", home.get("Published"));
    assertEquals("2024-05-02T08:00:00Z", home.get("__Updated"));
    // Compared through Number because only the value of Priority matters here, not its boxed type.
    assertEquals(3L, ((Number) home.get("Priority")).longValue());
    assertEquals(4.75, home.get("Rating"));
    // The pipe-separated Related ids come out as ABOUT and TEAM in that order.
    assertEquals(List.of(ABOUT, TEAM), home.get("Related"));
    assertEquals(HOME, home.get("ItemPath"));
    Map<?, ?> about = fields(lines, ABOUT);
    assertEquals(false, about.get("Hidden"));
    assertEquals(false, about.get("Featured"));
    assertEquals("@example", about.get("Links_twitter"));
    assertEquals("https://example.com", about.get("Links_web"));
    assertFalse(about.containsKey("Api key"), "passwords are not indexed");
    assertEquals("2020-01-15T00:00:00Z", fields(lines, TEAM).get("Since"));
    Map<String, Object> report = lines.stream().filter(l -> media.equals(l.get("id"))).findFirst().orElseThrow();
    // head holds the start of the file, and size must equal the byte count of the copied PDF.
    assertTrue(((String) report.get("head")).startsWith("%PDF-1.4"));
    assertEquals(Files.size(data.resolve("files/report.pdf")), ((Number) report.get("size")).longValue());
    assertEquals(Map.of("type", "MEDIA_ITEM"), report.get("metadata"));
    assertEquals(FILES + "/report", ((Map<?, ?>) report.get("fields")).get("parentItemPath"));
    assertEquals(media, ((Map<?, ?>) report.get("fields")).get("ItemMedialUrl"));

    // Add, change and delete items in the history: the next run reads the changes from the tables.
    String now = Instant.now().toString();
    // The final empty string ends the appended text with a newline; the three entries create News,
    // rename About's title and delete Team.
    Files.writeString(data.resolve("history.jsonl"), String.join("\n",
        "{\"date\": \"" + now + "\", \"action\": \"Created\", \"path\": \"" + HOME + "/News\", \"template\": \"Page\","
            + " \"fields\": {\"Issue\": {\"type\": \"Integer\", \"value\": \"12\"}}}",
        "{\"date\": \"" + now + "\", \"action\": \"Saved\", \"path\": \"" + HOME + "/About\","
            + " \"fields\": {\"Title\": {\"type\": \"Single-Line Text\", \"value\": \"About the company\"}}}",
        "{\"date\": \"" + now + "\", \"action\": \"Deleted\", \"path\": \"" + HOME + "/About/Team\"}", ""),
        StandardOpenOption.APPEND);
    // Reusing the state file makes this run read the changes from the tables instead of crawling
    // again.
    List<Map<String, Object>> second = run(config("b", List.of(HOME, FILES)), state);

    Map<String, String> changes = new TreeMap<>();
    changes.put(id(HOME + "/News"), "document");
    changes.put(ABOUT, "document");
    // The delete carries its reason in place of the check names.
    changes.put(TEAM, "delete [Deleted from Sitecore.]");
    changes.put("sitecore_checkpoint_" + id(HOME), "checkpoint");
    changes.put("sitecore_checkpoint_" + id(FILES), "checkpoint");
    assertEquals(changes, outcome(second));
    // Candidates come only for the created and the saved item, in that order, and none for the
    // delete.
    assertEquals(List.of(id(HOME + "/News"), ABOUT), second.stream()
        .filter(l -> "candidate".equals(l.get("kind"))).map(l -> l.get("id")).collect(Collectors.toList()));
    assertEquals("About the company", fields(second, ABOUT).get("Title"));
    assertEquals(12L, ((Number) fields(second, id(HOME + "/News")).get("Issue")).longValue());
  }

  @Test
  void validatorReportsARefusedLoginAndAnItemPathThatDoesNotExist() {
    // With null state, the run's first line reports one error, coded invalid-credentials, for the
    // wrong password.
    List<Map<String, Object>> refused = run(config("wrong", List.of(HOME)), null);
    List<?> errors = (List<?>) refused.get(0).get("errors");
    assertEquals(1, errors.size());
    assertEquals("invalid-credentials", ((Map<?, ?>) errors.get(0)).get("code"));

    // Only the missing path is reported, with its value, while the existing HOME path adds no
    // error.
    List<Map<String, Object>> missing = run(config("b", List.of(HOME, "/sitecore/content/Nope")), null);
    errors = (List<?>) missing.get(0).get("errors");
    assertEquals(1, errors.size());
    assertEquals("invalid-item-path", ((Map<?, ?>) errors.get(0)).get("code"));
    assertEquals("/sitecore/content/Nope", ((Map<?, ?>) errors.get(0)).get("value"));
  }
}
