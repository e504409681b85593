/*
 * Crawls the fixture's folder tree over each protocol and checks what comes back: content lines
 * for small files, document lines for folders and for a file over the size limit, nothing for
 * filtered paths, and no error lines. The temporary folder and fixture are static, so both
 * protocol tests share one FTP and one SFTP server, started once and stopped after the last test.
 * Each protocol keeps its own state file, and a second crawl with that file checks what the
 * checkpoint does.
 */
package com.ixsadex.connector.plugins.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crawl job through the plugin and the host stand-in, once per protocol, and its second run
 * from the checkpoint.
 */
class FtpCrawlTest {

  @TempDir
  static Path dir;
  static FtpFixture fixture;

  @BeforeAll
  static void start() throws Exception {
    fixture = new FtpFixture(dir);
  }

  @AfterAll
  static void stop() throws Exception {
    fixture.close();
  }

  @Test
  void crawlsOverFtp() throws Exception {
    crawlsTheTree("FTP");
  }

  @Test
  void crawlsOverSftp() throws Exception {
    crawlsTheTree("SFTP");
  }

  @SuppressWarnings("unchecked")
  private void crawlsTheTree(String protocol) throws Exception {
    // Crawls from "/" with the shared limits: folders included, depth 2, 1000 bytes at most, no
    // .log files, nothing under /private.
    Map<String, Object> config = fixture.config(protocol, FtpFixture.PASSWORD, "\"paths\": [\"/\"], " + FtpFixture.LIMITS);
    Path state = dir.resolve(protocol + ".state.json");
    List<Map<String, Object>> lines = fixture.crawl(config, state);
    String url = fixture.serverUrl(protocol);

    assertEquals(List.of(), lines.get(0).get("errors"));
    // Validation, candidate and checkpoint lines are dropped, and the rest are keyed by the item's
    // full URL.
    Map<String, Map<String, Object>> items = indexed(lines);

    Map<String, Object> a = items.get(url + "/docs/a.txt");
    assertEquals("content", a.get("kind"));
    assertEquals("alpha text\n", a.get("head"));
    Map<String, Object> fields = (Map<String, Object>) a.get("fields");
    assertEquals("a.txt", fields.get("name_s"));
    // 11 is the length of "alpha text\n".
    assertEquals(11L, ((Number) fields.get("size_l")).longValue());
    assertEquals("/docs/a.txt", fields.get("path_s"));
    assertEquals(url + "/docs/a.txt", fields.get("url_s"));
    assertEquals(url, fields.get("server_s"));
    assertEquals(false, fields.get("isDirectory_b"));
    if (protocol.equals("SFTP")) { // an FTP LIST has minute precision and a time-zone offset
      // The time the crawl saw is read from the candidate line for a.txt, two metadata maps deep,
      // and must be within 2 seconds of the file's own modification time.
      Map<String, Object> input = (Map<String, Object>) lines.stream().filter(l -> "candidate".equals(l.get("kind"))
          && (url + "/docs/a.txt").equals(l.get("id"))).findFirst().orElseThrow().get("metadata");
      long seen = ((Number) ((Map<String, Object>) input.get("metadata")).get("lastModified")).longValue();
      long mtime = Files.getLastModifiedTime(dir.resolve("data/docs/a.txt")).toMillis();
      assertTrue(Math.abs(seen - mtime) < 2000, "lastModified " + seen);
    }
    assertEquals("content", items.get(url + "/readme.txt").get("kind"));
    assertEquals("content", items.get(url + "/docs/b.pdf").get("kind"));

    // With includeDirectories set, each folder within the depth limit comes out as a document line
    // marked as a directory.
    for (String folder : List.of("/", "/docs", "/docs/deep")) {
      Map<String, Object> document = items.get(url + folder);
      assertEquals("document", document.get("kind"), folder);
      assertEquals(true, ((Map<String, Object>) document.get("fields")).get("isDirectory_b"), folder);
    }

    // big.bin holds 5000 bytes, over the 1000-byte limit, so it is kept as a document without a
    // head and the field names the reason.
    Map<String, Object> big = items.get(url + "/docs/big.bin");
    assertEquals("document", big.get("kind"));
    assertNull(big.get("head"));
    assertEquals("file size", ((Map<String, Object>) big.get("fields")).get("_lw_contents_excluded_s"));

    // the extension filter, the regex filter (folder and file) and the depth limit
    for (String left : List.of("/docs/skip.log", "/private", "/private/secret.txt", "/docs/deep/c.txt")) {
      // skip.log goes by the log extension, /private and its file by the exclusive regex, whose
      // optional "(/.*)?" part also matches the folder itself, and deep/c.txt by the depth limit.
      assertFalse(items.containsKey(url + left), left);
    }
    // The message supplier builds the whole line list only when the assertion fails.
    assertTrue(lines.stream().noneMatch(l -> "error".equals(l.get("kind"))), lines::toString);

    // the next run gets the checkpoint back, which restarts the crawl
    List<Map<String, Object>> next = fixture.crawl(config, state);
    // A candidate with id "initial" in the second run shows the crawl starting over, and a.txt is
    // read again.
    assertTrue(next.stream().anyMatch(l -> "candidate".equals(l.get("kind")) && "initial".equals(l.get("id"))));
    assertEquals("alpha text\n", indexed(next).get(url + "/docs/a.txt").get("head"));
  }

  /** The emitted items other than candidates and checkpoints, by id. */
  static Map<String, Map<String, Object>> indexed(List<Map<String, Object>> lines) {
    // Insertion order follows the emitted lines, and a later line with the same id replaces an
    // earlier one.
    Map<String, Map<String, Object>> items = new LinkedHashMap<>();
    lines.stream()
        .filter(l -> !List.of("validation", "candidate", "checkpoint").contains(l.get("kind")))
        .forEach(l -> items.put((String) l.get("id"), l));
    return items;
  }
}
