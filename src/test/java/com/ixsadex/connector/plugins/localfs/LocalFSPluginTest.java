/*
 * Drives the local filesystem plugin through Host over a tree built under a JUnit temporary
 * directory, then reduces the emitted lines to a map from each path, relative to the tree root, to
 * its outcome. The first emitted line carries the validation errors and warnings, and the lines
 * after it are items. When two runs are given the same state file, the second reports only what
 * changed. The last test calls the depth validator directly on paths that LocalFS builds, with no
 * host involved.
 */
package com.ixsadex.connector.plugins.localfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connector.plugins.localfs.fs.LocalFS;
import com.ixsadex.connector.plugins.localfs.validation.LocalFSDepthLimitValidator;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.fusion.schema.ModelGenerator;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFSPluginTest {

  @TempDir
  Path dir;

  /**
   * Every run shares the same limits: files over 100 bytes skip as too-large and the tmp extension
   * is excluded. Only the start paths, the folder flag and maxDepth vary, and tests pass -1 where
   * depth is not under test.
   */
  private Map<String, Object> config(boolean includeDirectories, int maxDepth, String... paths) {
    return Map.of("id", "fs", "properties", Map.of(
        "initialFilePaths", List.of(paths),
        "includeDirectories", includeDirectories,
        "depthLimitConfig", Map.of("maxDepth", maxDepth),
        "sizeLimitProperties", Map.of("maxSizeBytes", 100),
        "namePatternConfig", Map.of("excludedFileExtensions", List.of("tmp"))));
  }

  /**
   * Blobs go under dir/blobs and output is discarded. The state is either null, for a run with no
   * memory, or a file path that a later run with the same path reads back.
   */
  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    return new Host(LocalFSPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  /** kind of each emitted item by id, the last one winning; conditions appended for skips and deletes. */
  private static Map<String, String> outcome(List<Map<String, Object>> lines, Path root) {
    // Keys come from relativize against root, so root itself maps to the empty string and
    // root/sub/big.bin maps to sub/big.bin. The first line is skipped because it is the validation
    // result.
    return lines.stream().skip(1).filter(l -> !"candidate".equals(l.get("kind")))
        .collect(Collectors.toMap(l -> root.relativize(Path.of((String) l.get("id"))).toString(),
            l -> l.get("kind") + (l.containsKey("conditions") ? " " + l.get("conditions") : ""), (a, b) -> b));
  }

  /**
   * Creates missing parent folders first, so a caller can write sub/deep/e.txt in one step.
   */
  private static Path write(Path file, String text) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  @Test
  void crawlsTheTreeThenOnlyWhatChanged() throws IOException {
    Path root = dir.resolve("tree");
    Path changed = write(root.resolve("a.txt"), "alpha");
    write(root.resolve("sub/b.json"), "{\"b\":1}");
    Path removed = write(root.resolve("sub/c.html"), "<p>c</p>");
    // 200 bytes is over the 100-byte maxSizeBytes from config.
    write(root.resolve("sub/big.bin"), "x".repeat(200));
    write(root.resolve("sub/d.tmp"), "tmp");
    // With maxDepth 2, sub/deep is still emitted as a folder, but e.txt one level further down is
    // skipped as too-deep.
    write(root.resolve("sub/deep/e.txt"), "too deep");
    Path state = dir.resolve("state.json");

    List<Map<String, Object>> first = run(config(true, 2, root.toString()), state);
    assertEquals(List.of(), first.get(0).get("errors"));
    assertEquals(Map.of(
        "", "document", "sub", "document", "sub/deep", "document",
        "a.txt", "content", "sub/b.json", "content", "sub/c.html", "content",
        "sub/big.bin", "skip [too-large]", "sub/d.tmp", "skip [excluded-extension]",
        "sub/deep/e.txt", "skip [too-deep]"), outcome(first, root));
    Map<String, Object> content = first.stream().filter(l -> changed.toString().equals(l.get("id"))
        && "content".equals(l.get("kind"))).findFirst().orElseThrow();
    assertEquals("alpha", content.get("head"));
    Map<?, ?> fields = (Map<?, ?>) content.get("fields");
    assertEquals("a.txt", fields.get("name"));
    assertEquals(5L, ((Number) fields.get("size")).longValue());
    assertEquals(changed.toFile().lastModified(), ((Number) fields.get("lastModified")).longValue());

    Files.writeString(changed, "alpha, changed");
    // Moves the modification time 5 seconds ahead so it differs from the one recorded in state
    // even if the write landed in the same timestamp tick.
    changed.toFile().setLastModified(changed.toFile().lastModified() + 5000);
    Files.delete(removed);
    write(root.resolve("sub/added.txt"), "added");
    Map<String, String> second = outcome(run(config(true, 2, root.toString()), state), root);
    assertEquals("content", second.get("a.txt"));
    assertEquals("skip [not-modified]", second.get("sub/b.json"));
    // Only the start of the conditions is checked, since more text may follow does-not-exist.
    assertTrue(second.get("sub/c.html").startsWith("delete [does-not-exist"), second.get("sub/c.html"));
    assertEquals("skip [not-modified]", second.get(""));
    assertEquals("content", second.get("sub/added.txt"));
  }

  @Test
  void foldersAreSkipsWhenNotIncluded() throws IOException {
    Path root = dir.resolve("tree");
    write(root.resolve("sub/a.txt"), "a");
    // Folders turn into skips, while the file under them is still crawled; no state is kept
    // between runs.
    Map<String, String> out = outcome(run(config(false, -1, root.toString()), null), root);
    assertEquals(Map.of("", "skip [Skip folder]", "sub", "skip [Skip folder]", "sub/a.txt", "content"), out);
  }

  @Test
  void validatorReportsMissingStartPaths() throws IOException {
    Path present = Files.createDirectories(dir.resolve("here"));
    String missing = dir.resolve("gone").toString();
    // A missing start path on its own is an error whose value is that path; next to an existing
    // path it drops to a warning.
    List<?> errors = (List<?>) run(config(false, -1, missing), null).get(0).get("errors");
    assertEquals(1, errors.size());
    assertEquals(missing, ((Map<?, ?>) errors.get(0)).get("value"));
    Map<String, Object> partly = run(config(false, -1, present.toString(), missing), null).get(0);
    assertEquals(List.of(), partly.get("errors"));
    assertEquals(1, ((List<?>) partly.get("warnings")).size());
  }

  @Test
  void depthCountsFromTheInitialPath() {
    String root = dir.resolve("tree").toString();
    // The validator is built from a generated config model with maxDepth 1. Nothing is created
    // under dir in this test, so only the path strings decide the result.
    LocalFSDepthLimitValidator validator = new LocalFSDepthLimitValidator(
        ModelGenerator.generate(LocalFSConfig.class, config(false, 1, root)));
    LocalFS fs = new LocalFS();
    assertTrue(validator.validate(fs.get(root)).isValid());
    assertTrue(validator.validate(fs.get(root + "/a.txt")).isValid());
    // sub/a.txt is two levels under the seed, past maxDepth 1.
    assertEquals(List.of("too-deep"), List.copyOf(validator.validate(fs.get(root + "/sub/a.txt")).getErrors()));
    // A path under no initial path is invalid rather than too deep.
    assertEquals(List.of("invalid-item"), List.copyOf(validator.validate(fs.get("/elsewhere/a.txt")).getErrors()));
    // a sibling whose name begins with the seed's is not inside it
    assertEquals(List.of("invalid-item"), List.copyOf(validator.validate(fs.get(root + "2/a.txt")).getErrors()));
  }
}
