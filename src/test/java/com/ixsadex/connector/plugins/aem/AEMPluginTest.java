/*
 * Runs the AEM connector through Host against an AemServer started for each test on a fresh copy
 * of the resource tree, so a test may edit files without touching the others. config builds the
 * connector properties from an auth map and a security flag, host wraps one run with blobs under
 * the temp dir and output discarded, and outcome and item read the emitted lines. Tests cover a
 * full crawl with fields and ACLs, OAuth with a refused token, incremental runs keyed on modified
 * time and ACLs, security trimming, validation errors and restarting a fetcher built through
 * Guice.
 */
package com.ixsadex.connector.plugins.aem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.aem.config.AEMConfig;
import com.ixsadex.connector.plugins.aem.data.AEMService;
import com.ixsadex.connector.plugins.aem.fetcher.AEMFetcher;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.stubs.servers.AemServer;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AEM connector through the host stand-in, against the AEM stand-in serving a copy of src/test/resources/aem. */
class AEMPluginTest {

  private static final String EN = "/content/site/en";
  private static final String ABOUT = "/content/site/en/about";
  private static final String NEWS = "/content/site/en/news";
  private static final String REPORT = "/content/dam/site/report.pdf";

  @TempDir
  Path dir;
  private Path tree;
  private HttpServer server;

  @BeforeEach
  void startServer() throws IOException, URISyntaxException {
    // Files.walk yields each directory before its entries, so target directories exist before
    // files are copied into them; relativize goes through toString so the result resolves against
    // tree even across file systems.
    Path source = Path.of(getClass().getResource("/aem").toURI());
    tree = dir.resolve("tree");
    try (Stream<Path> files = Files.walk(source)) {
      for (Path p : files.collect(Collectors.toList())) {
        Path target = tree.resolve(source.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target);
        }
      }
    }
    // Port 0 picks a free port, which config reads back from the server.
    server = AemServer.start(0, tree);
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private Map<String, Object> config(Map<String, Object> auth, boolean security) {
    Map<String, Object> props = new HashMap<>();
    props.put("aemBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    props.put("authConfig", auth);
    // The paths cover both site pages and DAM assets, and drafts under the site are excluded by
    // regex.
    props.put("paths", List.of("/content/site", "/content/dam/"));
    props.put("excludePathRegexes", List.of("/content/site/drafts.*"));
    props.put("aemTypes", List.of("cq:Page", "dam:Asset"));
    props.put("attachmentTypes", List.of());
    props.put("pageSize", 2);
    props.put("threadWait", 0);
    props.put("security", Map.of("enabled", security));
    props.put("requestProperties", Map.of());
    props.put("retryProperties", Map.of("maxRetries", 1, "retryDelay", 10));
    return Map.of("id", "aem", "properties", props);
  }

  /**
   * Login only, with an empty oAuth map; filling both is refused with settings-error in the
   * validator test.
   */
  private static Map<String, Object> basic(String user, String password) {
    return Map.of("loginAuthentication", Map.of("username", user, "password", password), "oAuth", Map.of());
  }

  /**
   * Tests pass null state when they need no second run over kept state.
   */
  private Host host(Map<String, Object> config, Path state) {
    return new Host(AEMPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream()));
  }

  /** The kind of each item emitted for a node (candidates and checkpoints aside), the last one winning. */
  private static Map<String, String> outcome(List<Map<String, Object>> lines) {
    // skip(1) drops the first line, the one carrying errors; when a node appears more than once
    // the later line replaces the earlier, and conditions are appended, giving strings such as
    // skip [Unmodified].
    return lines.stream().skip(1).filter(l -> String.valueOf(l.get("id")).startsWith("/content/"))
        .filter(l -> !List.of("candidate", "checkpoint").contains(l.get("kind")))
        .collect(Collectors.toMap(l -> (String) l.get("id"),
            l -> l.get("kind") + (l.containsKey("conditions") ? " " + l.get("conditions") : ""), (a, b) -> b));
  }

  private static Map<String, Object> item(List<Map<String, Object>> lines, String kind, String id) {
    // Throws NoSuchElementException when no line matches, so a missing item fails the test at the
    // lookup.
    return lines.stream().filter(l -> kind.equals(l.get("kind")) && id.equals(l.get("id"))).findFirst().orElseThrow();
  }

  @Test
  void crawlsPagesAndAssetsOfTheTypesUnderThePathsWithFieldsAndAcls() {
    // Trimming on, basic login, nothing carried over from an earlier run.
    List<Map<String, Object>> lines = host(config(basic("admin", "admin"), true), null).run();

    assertEquals(List.of(), lines.get(0).get("errors"));
    // Exactly four content items, one per node, and no other node under the paths came out.
    assertEquals(Map.of(EN, "content", ABOUT, "content", NEWS, "content", REPORT, "content"), outcome(lines));
    Map<String, Object> en = item(lines, "content", EN);
    Map<?, ?> fields = (Map<?, ?>) en.get("fields");
    assertEquals("cq:Page", fields.get("type"));
    assertEquals("admin", fields.get("author"));
    assertEquals("2023-01-09T08:00:00Z", fields.get("created_dt"));
    // The page's documents name the DAM asset it refers to; the candidate check below shows the
    // same link from the asset side.
    assertEquals(List.of(REPORT), fields.get("documents"));
    assertTrue(((String) en.get("head")).startsWith("<html><head><title>English</title>"), (String) en.get("head"));
    // /content/site allows everyone, /content/site/en allows editors and denies everyone.
    assertEquals(List.of("editors"), en.get("acls"));
    assertEquals(List.of("everyone"), en.get("denyAcls"));
    assertEquals(List.of("editors"), item(lines, "content", ABOUT).get("acls"));

    Map<String, Object> report = item(lines, "content", REPORT);
    // The asset's head is the raw text of the stored file.
    assertEquals("%PDF-1.4 annual report: revenue grew\n", report.get("head"));
    assertEquals(List.of("authors"), report.get("acls"));
    // The page links the report: a candidate carrying the page.
    assertTrue(lines.stream().anyMatch(l -> "candidate".equals(l.get("kind")) && REPORT.equals(l.get("id"))
        && Map.of("parentPage", EN, "type", "pdf").equals(l.get("fields"))));
  }

  @Test
  void crawlsWithAnOAuthTokenRefreshingOneTheServerRefuses() {
    // The server refuses the access token stale, so the crawl only succeeds if the connector gets
    // a new one with the refresh token and client credentials; no errors and the same four items
    // show it did.
    Map<String, Object> oauth = Map.of("accessToken", "stale", "oAuthRefreshToken", "crawler-refresh",
        "clientId", "crawler", "clientSecret", "crawler-secret", "redirectUri", "http://127.0.0.1/callback");
    List<Map<String, Object>> lines = host(config(Map.of("loginAuthentication", Map.of(), "oAuth", oauth), false),
        null).run();

    assertEquals(List.of(), lines.get(0).get("errors"));
    assertEquals(Map.of(EN, "content", ABOUT, "content", NEWS, "content", REPORT, "content"), outcome(lines));
  }

  @Test
  void secondRunSkipsUnchangedNodesFetchesChangedOnesAndDeletesRemovedOnes() throws IOException {
    // AEM writes dates in English: a crawler in another locale must still see the same modified times.
    Locale locale = Locale.getDefault();
    // Restored in finally, so later tests keep the JVM's own default locale.
    Locale.setDefault(Locale.GERMANY);
    try {
      Path state = dir.resolve("state.json");
      host(config(basic("admin", "admin"), true), state).run();

      // about.json gets new text and a later modified date, so its modified time changes.
      Path about = tree.resolve("content/site/en/about.json");
      Files.writeString(about, Files.readString(about).replace("About us", "About the company")
          .replace("Thu Jan 12 2023", "Sun Jan 15 2023"));
      // news is removed and a new contact page added with only a primary type, so it has no
      // modified time.
      Files.delete(tree.resolve("content/site/en/news.json"));
      Files.writeString(tree.resolve("content/site/en/contact.json"), "{\"jcr:primaryType\": \"cq:Page\"}");
      // The asset keeps its modified time, but who may read it changes.
      Path dam = tree.resolve("content/dam.json");
      Files.writeString(dam, Files.readString(dam).replace("authors", "editors"));

      List<Map<String, Object>> second = host(config(basic("admin", "admin"), true), state).run();
      // en is unchanged and skipped, about refetched, news deleted as Not Found, the report
      // refetched for its ACL change though its time did not move, and contact fetched as new.
      assertEquals(Map.of(EN, "skip [Unmodified]", ABOUT, "content", NEWS, "delete [Not Found]", REPORT, "content",
          EN + "/contact", "content"), outcome(second));
      assertTrue(((String) item(second, "content", ABOUT).get("head")).contains("About the company"));
      assertEquals(List.of("editors"), item(second, "content", REPORT).get("acls"));

      // No edits before the third run; news no longer appears since it was deleted the run before.
      List<Map<String, Object>> third = host(config(basic("admin", "admin"), true), state).run();
      // A node with no modified time is always fetched again.
      assertEquals(Map.of(EN, "skip [Unmodified]", ABOUT, "skip [Unmodified]", REPORT, "skip [Unmodified]",
          EN + "/contact", "content"), outcome(third));
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  void aPrincipalMovedFromAllowToDenyIsFetchedAgain() throws IOException {
    // The first run has en allow everyone as well; the second denies it again, with the same modified time.
    Path state = dir.resolve("state.json");
    Path en = tree.resolve("content/site/en.json");
    // withDeny keeps the file as shipped; the first run sees its deny entry rewritten as a second
    // grant, allow0.
    String withDeny = Files.readString(en);
    Files.writeString(en, withDeny.replace("\"deny\": {\"jcr:primaryType\": \"rep:DenyACE\"",
        "\"allow0\": {\"jcr:primaryType\": \"rep:GrantACE\""));
    host(config(basic("admin", "admin"), true), state).run();
    // Restoring the file brings the deny back with the same modified time, so only the ACL differs
    // and en must be fetched rather than skipped.
    Files.writeString(en, withDeny);
    List<Map<String, Object>> second = host(config(basic("admin", "admin"), true), state).run();
    assertEquals("content", outcome(second).get(EN));
    assertEquals(List.of("everyone"), item(second, "content", EN).get("denyAcls"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void securityTrimmingEmitsUsersAndGroupsWithTheirMembersThenDeletesOtherRunsAclItems() {
    List<Map<String, Object>> lines = host(config(basic("admin", "admin"), true), null).run();

    Map<String, List<String>> inbound = new HashMap<>();
    String runId = null;
    for (Map<String, Object> l : lines) {
      if ("graph-access-control".equals(l.get("kind"))) {
        // Copied into a mutable list so it can be sorted below.
        inbound.put((String) l.get("id"), new ArrayList<>((List<String>) l.get("inbound")));
        assertEquals(List.of(l.get("id")), l.get("outbound"));
        // Each access-control item carries the same run id, kept for the delete query check.
        runId = (String) ((Map<?, ?>) l.get("fields")).get("_lw_job_run_id_s");
      }
    }
    inbound.values().forEach(m -> m.sort(null));
    // Groups list their members as inbound: editors holds alice and bob, authors holds editors,
    // and users have none.
    assertEquals(Map.of("admin", List.of(), "alice", List.of(), "bob", List.of(),
        "editors", List.of("alice", "bob"), "authors", List.of("editors")), inbound);
    Map<String, Object> delete = lines.stream().filter(l -> "delete".equals(l.get("kind")) && l.containsKey("query"))
        .findFirst().orElseThrow();
    // Removes ACL documents whose run id is not this run's, the leading minus negating that field.
    assertEquals(Map.of("-_lw_job_run_id_s", runId, "_lw_document_type_s", "aclDocument"), delete.get("query"));

    // Without trimming, no access-control items come out and en's acls are empty.
    List<Map<String, Object>> untrimmed = host(config(basic("admin", "admin"), false), null).run();
    assertTrue(untrimmed.stream().noneMatch(l -> "graph-access-control".equals(l.get("kind"))));
    assertEquals(List.of(), item(untrimmed, "content", EN).get("acls"));
  }

  @Test
  void validatorReportsAUsernameWithATokenAndARefusedLogin() {
    // Setting both a username and a token is refused as settings-error; a wrong password then
    // gives connection-error and no content at all.
    Map<String, Object> both = Map.of("loginAuthentication", Map.of("username", "admin", "password", "admin"),
        "oAuth", Map.of("accessToken", "token"));
    List<?> errors = (List<?>) host(config(both, false), null).run().get(0).get("errors");
    assertEquals("settings-error", ((Map<?, ?>) errors.get(0)).get("code"));

    List<Map<String, Object>> refused = host(config(basic("admin", "wrong"), false), null).run();
    errors = (List<?>) refused.get(0).get("errors");
    assertEquals("connection-error", ((Map<?, ?>) errors.get(0)).get("code"));
    assertTrue(refused.stream().noneMatch(l -> "content".equals(l.get("kind"))));
  }

  @Test
  void aFetcherStartedAgainAfterStopQueriesAgain() throws Exception {
    // Builds the content fetcher outside Host from its own modules plus a binding of the host's
    // parsed config, so start and stop can be called directly.
    Host host = host(config(basic("admin", "admin"), false), null);
    List<Module> modules = new ArrayList<>(host.getPlugin().getFetchers().get("content").modules());
    modules.add(b -> b.bind(AEMConfig.class).toInstance((AEMConfig) host.getConfig()));
    Injector injector = Guice.createInjector(modules);
    AEMFetcher fetcher = injector.getInstance(AEMFetcher.class);

    // After stop, a second start must leave the service able to query; about appears exactly once
    // among en's results.
    fetcher.start(StartResult::new);
    fetcher.stop(StopResult::new);
    fetcher.start(StartResult::new);
    assertEquals(1, injector.getInstance(AEMService.class).queryPath(EN).stream()
        .filter(h -> ABOUT.equals(h.getPath())).count());
    fetcher.stop(StopResult::new);
  }
}
