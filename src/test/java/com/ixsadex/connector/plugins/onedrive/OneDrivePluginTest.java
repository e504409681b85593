/*
 * Runs the OneDrive plugin's content and access-control fetchers through Host against an
 * MsGraphStandIn that serves a fresh copy of the test resource tree. The tests check files with
 * ACLs, folders, skips, per-drive checkpoints, principals with group links, delta-based second
 * runs, the users filter and credential errors. Each test copies the tree into its own temporary
 * directory before the server starts, so a test that deletes or rewrites files, or changes the
 * secret, alters only its own copy. config reads the server's port, so it works only after
 * startGraph. One test builds the content fetcher's Guice injector itself so it can call the
 * client without a host.
 */
package com.ixsadex.connector.plugins.onedrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.stubs.msgraph.MsGraphStandIn;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OneDrive plugin through the host stand-in, against the Graph stand-in serving src/test/resources/onedrive. */
class OneDrivePluginTest {

  @TempDir
  Path tmp;
  /**
   * Root folder the server serves from; tests edit files here to change what the next request
   * returns.
   */
  Path data;
  MsGraphStandIn graph;

  @BeforeEach
  void startGraph() throws IOException {
    // Files.walk lists each folder before its contents, so a folder exists before files are copied
    // into it. Relativize followed by resolve keeps the layout, and the source path is resolved
    // against the working directory.
    data = tmp.resolve("data");
    Path source = Path.of("src/test/resources/onedrive");
    try (Stream<Path> walk = Files.walk(source)) {
      for (Path p : walk.collect(Collectors.toList())) {
        Path target = data.resolve(source.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    // The port actually bound is read back through getPort when the config is built.
    graph = new MsGraphStandIn(0, data);
    graph.start();
  }

  @AfterEach
  void stopGraph() {
    // Stops the server after each test, since startGraph starts a new one for each test.
    graph.stop();
  }

  /**
   * Starts from a HashMap so the extra entries, put last, replace any base key such as
   * clientSecret or usersFilter. The exclusion regex matches an Archive folder and any path under
   * it, csv files are excluded by extension, and retries wait only 10 ms so refused calls fail
   * fast.
   */
  private Map<String, Object> config(Map<String, Object> extra) {
    Map<String, Object> props = new HashMap<>();
    props.put("tenantIdentifier", "contoso.test");
    props.put("clientId", "onedrive-app");
    props.put("clientSecret", "app-secret");
    props.put("loginUrl", "http://127.0.0.1:" + graph.getPort());
    props.put("graphServiceRoot", "http://127.0.0.1:" + graph.getPort() + "/v1.0");
    props.put("security", Map.of("enabled", true));
    props.put("namePatternConfig", Map.of("exclusiveRegexes", List.of(".*/Archive(/.*)?"),
        "excludedFileExtensions", List.of("csv")));
    props.put("sizeLimitProperties", Map.of());
    props.put("fetchRetryProperties", Map.of("delayMs", 10, "maxRetries", 2));
    props.putAll(extra);
    return Map.of("id", "onedrive", "parserId", "default", "properties", props);
  }

  /**
   * Blobs go under tmp and output is discarded; state is null or a file carried over to the next
   * run.
   */
  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    return new Host(OneDrivePlugin.class, config, new LocalBlobResourceClient(tmp.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  /**
   * Keeps lines whose fetcher and kind both match; a line lacking either key never matches, since
   * equals on null is false.
   */
  private static List<Map<String, Object>> of(List<Map<String, Object>> lines, String fetcher, String kind) {
    return lines.stream().filter(l -> fetcher.equals(l.get("fetcher")) && kind.equals(l.get("kind")))
        .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> named(List<Map<String, Object>> lines, String name) {
    // Matches on the name inside fields and fails with every line listed, which shows what came
    // back when a name is missing.
    return lines.stream().filter(l -> name.equals(((Map<String, Object>) l.get("fields")).get("name"))).findFirst()
        .orElseThrow(() -> new AssertionError("no item named " + name + " in " + lines));
  }

  @Test
  @SuppressWarnings("unchecked")
  void contentFetcherEmitsFilesWithAclsFoldersSkipsAndACheckpointPerDrive() {
    List<Map<String, Object>> lines = run(config(Map.of()), null);

    assertEquals(List.of(), lines.get(0).get("errors"));
    List<Map<String, Object>> contents = of(lines, "content", "content");
    assertEquals(3, contents.size()); // notes.txt, plan.md, readme.txt
    Map<String, Object> plan = named(contents, "plan.md");
    Map<String, Object> fields = (Map<String, Object>) plan.get("fields");
    assertEquals("file", fields.get("item_type"));
    assertEquals("/drive/root:/Projects", fields.get("parentReference.path"));
    // Size is read through Number, so an integer or a double both compare as 32.
    assertEquals(32.0, ((Number) plan.get("size")).doubleValue());
    assertTrue(((String) plan.get("head")).contains("Ship the release in May."));
    // The owner and the user the Projects folder is shared with; the group share has no user id.
    assertEquals(List.of("u-alice", "u-bob"), plan.get("acls"));
    assertEquals(List.of("u-bob"), named(contents, "readme.txt").get("acls"));

    List<Map<String, Object>> documents = of(lines, "content", "document");
    assertEquals(Set.of("root", "Projects"), documents.stream()
        .map(d -> ((Map<String, Object>) d.get("fields")).get("name")).collect(Collectors.toSet()));
    List<Object> skipped = of(lines, "content", "skip").stream().map(s -> s.get("conditions"))
        .collect(Collectors.toList());
    assertEquals(3, skipped.size()); // the Archive folder and its file, budget.csv
    assertTrue(skipped.contains(List.of("excluded-extension")));

    List<String> checkpoints = of(lines, "content", "checkpoint").stream().map(c -> (String) c.get("id"))
        .collect(Collectors.toList());
    // One checkpoint for the users listing and one for each of the two drives.
    assertEquals(3, checkpoints.size());
    assertTrue(checkpoints.contains("users_checkpoint"));
    assertEquals(2, checkpoints.stream().filter(id -> id.startsWith("drive_")).count());
  }

  @Test
  void accessControlFetcherEmitsUsersAndGroupsWithMemberOfLinks() {
    // Only the access-control fetcher's lines are kept: two groups and three users.
    List<Map<String, Object>> items = of(run(config(Map.of()), null), "access-control", "access-control");

    Map<Object, Map<String, Object>> byId = new HashMap<>();
    items.forEach(i -> byId.put(i.get("id"), i));
    assertEquals(5, items.size());
    assertEquals(Set.of("g-staff", "g-eng", "u-alice", "u-bob", "u-carol"), byId.keySet());
    // outbound holds the groups a user belongs to, in the order asserted.
    assertEquals(List.of("g-staff", "g-eng"), byId.get("u-alice").get("outbound"));
    assertEquals(List.of("g-eng"), byId.get("u-carol").get("outbound"));
    // Users carry a principal as well as a type and label; groups carry no principal.
    assertEquals(Map.of("AC_TYPE", "user", "AC_LABEL", "Bob Baker", "principal", "bob@contoso.test"),
        byId.get("u-bob").get("fields"));
    assertEquals(Map.of("AC_TYPE", "group", "AC_LABEL", "Staff"), byId.get("g-staff").get("fields"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void secondRunResumesFromTheDeltaCheckpointsWithTheDeleteAndTheChangeOnly() throws IOException {
    Path state = tmp.resolve("state.json");
    List<Map<String, Object>> first = run(config(Map.of()), state);
    // The id is taken before the file is deleted so the delete line can be matched against it.
    String notesId = (String) named(of(first, "content", "content"), "notes.txt").get("id");

    Files.delete(data.resolve("drives/alice@contoso.test/notes.txt"));
    // Edits the served copy, giving one delete and one change for the delta query to report.
    Files.writeString(data.resolve("drives/alice@contoso.test/Projects/plan.md"), "# Plan\nShip it in June.\n");
    List<Map<String, Object>> second = run(config(Map.of()), state);

    List<Map<String, Object>> contents = of(second, "content", "content");
    assertEquals(1, contents.size());
    assertTrue(((String) named(contents, "plan.md").get("head")).contains("June"));
    assertEquals(List.of(notesId), of(second, "content", "delete").stream().map(d -> d.get("id"))
        .collect(Collectors.toList()));
    // Unchanged folders and files give no lines at all on the delta run, not even skips.
    assertEquals(List.of(), of(second, "content", "document"));
    assertEquals(List.of(), of(second, "content", "skip"));
    assertEquals(List.of(), of(second, "content", "error"));
    // Each checkpoint came back and was renewed from its delta link.
    assertEquals(3, of(second, "content", "checkpoint").size());
    // Every renewed checkpoint stores a page link that carries a delta token, ready for the run
    // after.
    assertTrue(of(second, "content", "checkpoint").stream()
        .allMatch(c -> ((String) ((Map<String, Object>) c.get("metadata")).get("page_link")).contains("$deltatoken=")));
  }

  @Test
  @SuppressWarnings("unchecked")
  void userFilterCrawlsOnlyTheListedUsersAndTheValidatorRejectsUnknownOnes() {
    List<Map<String, Object>> lines = run(config(Map.of("usersFilter", List.of("bob@contoso.test"))), null);

    assertEquals(List.of(), lines.get(0).get("errors"));
    // Only that user's drive is crawled, so readme.txt is the one file.
    assertEquals(List.of("readme.txt"), of(lines, "content", "content").stream()
        .map(c -> ((Map<String, Object>) c.get("fields")).get("name")).collect(Collectors.toList()));
    assertEquals(List.of("bob@contoso.test"), of(lines, "content", "candidate").stream()
        .filter(c -> "user".equals(((Map<String, Object>) c.get("metadata")).get("type")))
        .map(c -> c.get("id")).collect(Collectors.toList()));
    // With a users filter set, no users checkpoint is written.
    assertEquals(List.of(), of(lines, "content", "checkpoint").stream()
        .filter(c -> c.get("id").equals("users_checkpoint")).collect(Collectors.toList()));

    // A filter naming an unknown user fails validation on the Users filter field.
    List<Map<String, Object>> unknown = run(config(Map.of("usersFilter", List.of("nobody@contoso.test"))), null);
    assertEquals("Users filter", ((List<Map<String, Object>>) unknown.get(0).get("errors")).get(0).get("field"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void validatorReportsRefusedCredentials() {
    // Only the secret is overridden, so the server refuses the client: one error on credentials,
    // with a code containing invalid_client.
    List<Map<String, Object>> lines = run(config(Map.of("clientSecret", "wrong")), null);

    List<Map<String, Object>> errors = (List<Map<String, Object>>) lines.get(0).get("errors");
    assertEquals(1, errors.size());
    assertEquals("credentials", errors.get(0).get("field"));
    assertTrue(((String) errors.get(0).get("code")).contains("invalid_client"));
  }

  @Test
  void expiredTokenIsRefreshedAndTheRequestRetriedUnlessTheRefreshIsRefused() throws Exception {
    // The client comes from the content fetcher's injector, outside Host, so the tokens it uses
    // can be counted on the server side.
    OneDriveClient client = contentInjector(config(Map.of())).getInstance(OneDriveClient.class);
    assertEquals(2, client.getUsersPage("initial_request").getItems().size());
    assertEquals(1, graph.tokensIssued());

    // After revocation the client gets a new token once and retries, so the call still returns
    // both users.
    graph.revokeTokens();
    assertEquals(2, client.getUsersPage("initial_request").getItems().size());
    assertEquals(2, graph.tokensIssued());

    Path directory = data.resolve("directory.json");
    // Changing the secret in the served directory.json makes the next token request fail; the call
    // then throws and no new token is issued.
    Files.writeString(directory, Files.readString(directory).replace("app-secret", "rotated"));
    graph.revokeTokens();
    assertThrows(RuntimeException.class, () -> client.getUsersPage("initial_request"));
    assertEquals(2, graph.tokensIssued());
    client.stop();
  }

  /** The content fetcher's injector as the host builds it: the plugin's modules and the config. */
  @SuppressWarnings("unchecked")
  private static Injector contentInjector(Map<String, Object> configData) {
    // Both config types are bound to the one generated instance, so modules asking for either get
    // the same values. The plugin's module list is copied before the binding module is added.
    OneDriveConfig config = ModelGenerator.generate(OneDriveConfig.class, configData);
    List<Module> modules = new ArrayList<>(new OneDrivePlugin().get().getFetchers().get("content").modules());
    modules.add(new AbstractModule() {
      @Override
      protected void configure() {
        bind(OneDriveConfig.class).toInstance(config);
        bind(ConnectorConfig.class).toInstance(config);
      }
    });
    return Guice.createInjector(modules);
  }
}
