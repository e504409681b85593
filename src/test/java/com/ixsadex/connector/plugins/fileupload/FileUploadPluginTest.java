/*
 * Runs the file-upload plugin through the host with a blob client rooted in the temporary folder
 * and checks the lines the run returns: first a validation line carrying an errors list, then a
 * content line for the blob. Each call to run builds a new host from a file id and a media type,
 * so the tests share only the temporary folder and its files.
 */
package com.ixsadex.connector.plugins.fileupload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploadPluginTest {

  @TempDir
  Path blobs;

  /**
   * No state file is passed, and the host's printed output goes to a stream that drops it, so only
   * the returned lines are checked.
   */
  private List<Map<String, Object>> run(String fileId, String mediaType) {
    return new Host(FileUploadPlugin.class,
        Map.of("id", "upload", "properties", Map.of("fileId", fileId, "mediaType", mediaType)),
        new LocalBlobResourceClient(blobs), null, new PrintStream(OutputStream.nullOutputStream())).run();
  }

  @Test
  void emitsTheBlobAsContentWithItsMediaType() throws IOException {
    // The property is set for the whole JVM and is not cleared afterwards.
    System.setProperty("plugin.dir", blobs.resolve("plugin").toString());
    Files.createDirectories(blobs.resolve("reports"));
    Files.writeString(blobs.resolve("reports/q1.csv"), "quarter,total\nq1,42\n");

    List<Map<String, Object>> lines = run("reports/q1.csv", "text/csv");

    assertEquals(List.of(), lines.get(0).get("errors"));
    Map<String, Object> content = lines.get(1);
    assertEquals("content", content.get("kind"));
    assertEquals("reports/q1.csv", content.get("id"));
    assertEquals("text/csv", content.get("contentType"));
    // 20 is the byte length of the text written above: "quarter,total\n" is 14 characters and
    // "q1,42\n" is 6.
    assertEquals(20, content.get("size"));
    assertEquals("quarter,total\nq1,42\n", content.get("head"));
    // Exactly two lines: the validation line and one content line, with nothing else emitted.
    assertEquals(2, lines.size());
  }

  @Test
  void validatorRejectsMissingBlobAndBadMediaType() throws IOException {
    Files.writeString(blobs.resolve("a.txt"), "a");

    // A blob that doesn't exist is reported on FileID, and the doubled slash in "text//plain" is
    // reported on MediaType.
    assertEquals("FileID", firstError(run("missing.txt", "text/plain")).get("field"));
    assertEquals("MediaType", firstError(run("a.txt", "text//plain")).get("field"));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> firstError(List<Map<String, Object>> lines) {
    // Takes the first error of the validation line, which is always the first line, and throws if
    // the list is empty.
    return ((List<Map<String, Object>>) lines.get(0).get("errors")).get(0);
  }
}
