package com.ixsadex.connector.plugins.gcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.gcs.GcsStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GCS connector through the host stand-in, against the GCS stand-in on a free port (two
 * objects a page), with throw-away service-account keys made here.
 */
class GCSConnectorPluginTest {

  /**
   * The account is both the key file's client_email and the name of the public key file, which
   * ties the two together.
   */
  private static final String ACCOUNT = "crawler@test.iam.gserviceaccount.com";

  @TempDir
  static Path dir;

  private static GcsStandIn standIn;
  private static String key;
  private static String refusedKey;

  @BeforeAll
  static void start() throws Exception {
    Path data = dir.resolve("data");
    write(data, "docs/a.txt", "alpha");
    write(data, "docs/b.txt", "bravo");
    write(data, "docs/sub/c.txt", "charlie");
    write(data, "docs/hi.txt", "hi");
    write(data, "docs/notes.tmp", "scratch");
    write(data, "docs/big.log", "x".repeat(5000));
    write(data, "archive/old.txt", "old text");
    // Port 0 takes a free port, and 2 is the page size, so docs with six objects takes several
    // pages.
    standIn = new GcsStandIn(0, data, 2);
    standIn.start();

    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // The public key is written into the served data after start, under .keys.
    write(data, ".keys/" + ACCOUNT + ".pem", pem("PUBLIC KEY", pair.getPublic().getEncoded()));
    key = keyFile(pair);
    // A second pair whose public key is never written, so tokens asked for with it are refused.
    refusedKey = keyFile(KeyPairGenerator.getInstance("RSA").generateKeyPair());
  }

  @AfterAll
  static void stop() {
    if (standIn != null) {
      standIn.stop();
    }
  }

  private static void write(Path data, String name, String text) throws Exception {
    Files.createDirectories(data.resolve(name).getParent());
    Files.writeString(data.resolve(name), text);
  }

  private static String pem(String type, byte[] der) {
    // The MIME encoder breaks the Base64 text into lines, as PEM files expect.
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
        + "\n-----END " + type + "-----\n";
  }

  /** A service-account key file whose token endpoint is the stand-in's. */
  private static String keyFile(KeyPair pair) {
    return new Gson().toJson(Map.of("type", "service_account", "project_id", "test",
        "private_key_id", "k1", "private_key", pem("PRIVATE KEY", pair.getPrivate().getEncoded()),
        "client_email", ACCOUNT, "client_id", "1",
        "token_uri", "http://127.0.0.1:" + standIn.port() + "/token"));
  }

  private static List<Map<String, Object>> run(String jsonKey, String application) {
    return run(jsonKey, application, null);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> run(String jsonKey, String application, Path state) {
    // The application fragment is wrapped in braces and parsed as JSON, so an empty string gives
    // an empty map. Map.of refuses nulls, so jsonKey must be set.
    Map<String, Object> properties = Map.of(
        "authenticationProperties", Map.of("jsonKey", jsonKey),
        "applicationProperties", new Gson().fromJson("{" + application + "}", Map.class),
        "host", "http://127.0.0.1:" + standIn.port());
    // Each call builds a new host, and a null state means nothing carries over from earlier runs.
    return new Host(GCSConnectorPlugin.class, Map.of("id", "gcs", "properties", properties),
        new LocalBlobResourceClient(dir.resolve("blobs")), state, System.out).run();
  }

  /** id to line, for the lines of one kind. */
  private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind")))
        .collect(Collectors.toMap(l -> (String) l.get("id"), l -> l, (a, b) -> b));
  }

  private static List<String> sorted(Map<String, ?> map) {
    // Sorting makes the comparison independent of the order the pages came back in.
    return map.keySet().stream().sorted().toList();
  }

  @Test
  void crawlsEveryBucketPageByPage() {
    // Rules here: .tmp excluded, at most 1000 bytes, and everything under archive/ excluded by
    // regex.
    List<Map<String, Object>> lines = run(key, "\"excludedFileExtensions\": [\"tmp\"], \"maxSizeBytes\": 1000,"
        + "\"exclusiveRegexes\": [\"archive/.*\"]");

    assertEquals(List.of(), lines.get(0).get("errors"));
    // The candidates include "storage" and one per bucket; containsAll lets other candidate ids
    // appear too.
    assertTrue(byId(lines, "candidate").keySet().containsAll(List.of("storage", "archive", "docs")));
    Map<String, Map<String, Object>> content = byId(lines, "content");
    // Ids read bucket_<bucket>_name_<object name>. notes.tmp, big.log and old.txt are missing here
    // and show up as skips below.
    assertEquals(List.of("bucket_docs_name_a.txt", "bucket_docs_name_b.txt", "bucket_docs_name_hi.txt",
        "bucket_docs_name_sub/c.txt"), sorted(content));
    Map<String, Object> c = content.get("bucket_docs_name_sub/c.txt");
    assertEquals("charlie", c.get("head"));
    @SuppressWarnings("unchecked")
    Map<String, Object> fields = (Map<String, Object>) c.get("fields");
    assertEquals("docs", fields.get("bucket"));
    assertEquals("sub/c.txt", fields.get("name"));
    assertEquals("docs/sub/c.txt", fields.get("filePath"));
    // 7 is the length of "charlie". filePath joins bucket and object name with a slash.
    assertEquals(7L, ((Number) fields.get("size")).longValue());

    Map<String, Map<String, Object>> skips = byId(lines, "skip");
    // Each skipped object has exactly one condition, named after the rule that removed it.
    assertEquals(List.of("excluded-extension"), skips.get("bucket_docs_name_notes.tmp").get("conditions"));
    assertEquals(List.of("too-large"), skips.get("bucket_docs_name_big.log").get("conditions"));
    assertEquals(List.of("matches-exclusion-regex"), skips.get("bucket_archive_name_old.txt").get("conditions"));
    assertTrue(byId(lines, "error").isEmpty(), () -> "errors: " + byId(lines, "error"));
  }

  @Test
  void inclusionRulesSkipWhatTheyLeaveOut() {
    // Rules here: only txt and log, at least 5 bytes, and only paths under docs/. With no maximum,
    // the 5000-byte big.log is kept.
    List<Map<String, Object>> lines = run(key, "\"includedFileExtensions\": [\"txt\", \"log\"], \"minSizeBytes\": 5,"
        + "\"inclusiveRegexes\": [\"docs/.*\"]");

    assertEquals(List.of("bucket_docs_name_a.txt", "bucket_docs_name_b.txt", "bucket_docs_name_big.log",
        "bucket_docs_name_sub/c.txt"), sorted(byId(lines, "content")));
    Map<String, Map<String, Object>> skips = byId(lines, "skip");
    assertEquals(List.of("bucket_archive_name_old.txt", "bucket_docs_name_hi.txt", "bucket_docs_name_notes.tmp"),
        sorted(skips));
    // The regex is matched against "archive/old.txt", the bucket and object name joined by a
    // slash.
    assertEquals(List.of("does-not-match-inclusive-regex"), skips.get("bucket_archive_name_old.txt").get("conditions"));
    // hi.txt holds 2 bytes, under the 5-byte minimum.
    assertEquals(List.of("too-small"), skips.get("bucket_docs_name_hi.txt").get("conditions"));
    assertEquals(List.of("not-included-extension"), skips.get("bucket_docs_name_notes.tmp").get("conditions"));
  }

  /** A bucket of its own, removed afterwards; the other buckets' objects are skipped by the regex. */
  @Test
  void nextRunReadsTheObjectsAsTheyAreNow() throws Exception {
    Path data = dir.resolve("data");
    Path state = dir.resolve("gcs.state.json");
    // Excluding the other two buckets leaves only the live bucket as content.
    String rules = "\"exclusiveRegexes\": [\"(docs|archive)/.*\"]";
    try {
      write(data, "live/same.txt", "same");
      write(data, "live/changed.txt", "before");
      write(data, "live/removed.txt", "removed");
      // The first run writes the state file, which the second run reads back.
      run(key, rules, state);
      Path changed = data.resolve("live/changed.txt");
      Files.writeString(changed, "after, longer");
      // The modification time is moved 5 seconds later, so changed.txt's time differs from what
      // the first run saw.
      changed.toFile().setLastModified(changed.toFile().lastModified() + 5000);
      Files.delete(data.resolve("live/removed.txt"));
      write(data, "live/added.txt", "added");

      List<Map<String, Object>> lines = run(key, rules, state);
      Map<String, Map<String, Object>> content = byId(lines, "content");
      assertEquals(List.of("bucket_live_name_added.txt", "bucket_live_name_changed.txt", "bucket_live_name_same.txt"),
          sorted(content));
      assertEquals("after, longer", content.get("bucket_live_name_changed.txt").get("head"));
      // 13 is the length of "after, longer", so the size is read from the object as it is now.
      assertEquals(13L, ((Number) ((Map<?, ?>) content.get("bucket_live_name_changed.txt").get("fields"))
          .get("size")).longValue());
      // removed.txt is no longer in the listing, and the second run reports it as a delete.
      assertEquals(List.of("bucket_live_name_removed.txt"), sorted(byId(lines, "delete")));
    } finally {
      // The empty name resolves to the live folder itself, deleted last once its files are gone.
      for (String name : List.of("same.txt", "changed.txt", "added.txt", "")) {
        Files.deleteIfExists(data.resolve("live").resolve(name));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> onlyValidationError(List<Map<String, Object>> lines) {
    // Requires exactly one validation error and no content lines, then returns that error.
    List<Map<String, Object>> errors = (List<Map<String, Object>>) lines.get(0).get("errors");
    assertEquals(1, errors.size(), () -> "errors: " + errors);
    assertTrue(byId(lines, "content").isEmpty());
    return errors.get(0);
  }

  @Test
  void validatorReportsARefusedOrUnreadableKey() {
    // The key from the unregistered pair is refused at the token endpoint, and the error value
    // carries "invalid_grant".
    Map<String, Object> refused = onlyValidationError(run(refusedKey, ""));
    assertEquals("jsonKey", refused.get("field"));
    assertTrue(String.valueOf(refused.get("value")).contains("invalid_grant"), () -> "error: " + refused);

    // Text that is not a key file at all is also reported on the jsonKey field.
    assertEquals("jsonKey", onlyValidationError(run("not a key", "")).get("field"));
  }
}
