/*
 * Runs the REST plugin through Host against a single RestStandIn shared by the whole class,
 * serving the data folder under the REST test resources. Each test reads a JSON config from
 * resources, may rewrite its text, points its address at the server's port and parses it with Gson
 * before the run. Lines are picked by kind and by the input type recorded in their metadata, and
 * validation results sit in the first line.
 */
package com.ixsadex.connector.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.ixsadex.stubs.rest.RestStandIn;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST connector through the host stand-in, against the REST stand-in serving src/test/resources/rest/data. */
class RestPluginTest {

  /**
   * Resolved against the working directory.
   */
  private static final Path RESOURCES = Path.of("src/test/resources/rest");
  /**
   * Shared by all tests; started once before them and stopped after them.
   */
  private static RestStandIn server;

  @TempDir
  Path blobs;

  @BeforeAll
  static void startServer() throws IOException {
    server = new RestStandIn(RESOURCES.resolve("data"));
    // The bound port is read back through port() in run.
    server.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  /** Basic auth, pages by batch size, children in index and merge mode, binary children. */
  @Test
  void crawlsItemsChildrenAndFiles() throws IOException {
    List<Map<String, Object>> lines = run("basic-batch.json", s -> s);

    assertEquals(List.of(), lines.get(0).get("errors"));
    // pages start at 0, 2, 4 and 6; the empty one at 6 ends the paging
    assertEquals(4, ofType(lines, "candidate", "EndpointInput").size());
    List<Map<String, Object>> items = ofType(lines, "document", "ParentObjectInput");
    assertEquals(5, items.size());
    // Nested JSON arrives flattened: author.name, and reviews.0.by with the list index as a path
    // step; stars comes back as the double 2.0.
    Map<String, Object> first = fields(items.stream().filter(l -> l.get("id").toString().endsWith("_/items_1"))
        .findFirst().orElseThrow());
    assertEquals("Ann", first.get("author.name"));
    assertEquals("reader", first.get("reviews.0.by"));
    assertEquals(2.0, first.get("reviews.0.stars"));
    List<Map<String, Object>> comments = ofType(lines, "document", "ChildObjectInput");
    assertEquals(10, comments.size());
    // Each child names its parent's id in _lw_rest_parent_object_ss.
    assertTrue(comments.stream().anyMatch(l -> "comment 2 on Beta".equals(fields(l).get("text"))
        && ((List<?>) fields(l).get("_lw_rest_parent_object_ss")).contains("2")));
    List<Map<String, Object>> files = ofType(lines, "content", "BinaryDataInput");
    assertEquals(5, files.size());
    // Binary children keep their content type and the head of their body, along with fields such
    // as title.
    assertTrue(files.stream().anyMatch(l -> "text/html".equals(l.get("contentType"))
        && l.get("head").toString().startsWith("<html>") && "Beta".equals(fields(l).get("title"))));
    assertTrue(files.stream().anyMatch(l -> "text/plain".equals(l.get("contentType"))));
  }

  /** OAuth token from a form body, pages by next URL, a binary root request. */
  @Test
  void crawlsWithOAuthByNextUrl() throws IOException {
    List<Map<String, Object>> lines = run("oauth-next.json", s -> s);

    assertEquals(List.of(), lines.get(0).get("errors"));
    // With next-URL paging, three endpoint pages are requested.
    assertEquals(3, ofType(lines, "candidate", "EndpointInput").size());
    assertEquals(5, ofType(lines, "document", "ParentObjectInput").size());
    List<Map<String, Object>> files = ofType(lines, "content", "BinaryDataInput");
    assertEquals(1, files.size());
    assertEquals("text/html", files.get(0).get("contentType"));
  }

  /** The request configurations: root, children linked by object type, a regex exclusion. */
  @Test
  void crawlsRequestConfigurations() throws IOException {
    List<Map<String, Object>> lines = run("hierarchy.json", s -> s);

    assertEquals(List.of(), lines.get(0).get("errors"));
    List<Map<String, Object>> documents = ofType(lines, "document", "DataInput");
    // item 3 (title Gamma) is excluded, with its children
    assertEquals(4 + 8, documents.size());
    assertTrue(documents.stream().noneMatch(l -> "Gamma".equals(fields(l).get("title"))));
    assertTrue(documents.stream().anyMatch(l -> "Delta".equals(fields(l).get("title"))
        && Double.valueOf(5).equals(fields(l).get("reviews.0.stars"))));
    List<Map<String, Object>> files = ofType(lines, "content", "BinaryInput");
    assertEquals(4, files.size());
    // Files carry the object type they were configured under.
    assertEquals("file", fields(files.get(0)).get("_lw_rest_object_type_s"));
  }

  /** Two endpoints that differ only by swapped query values (x=1, y=2 and x=2, y=1) are both valid and crawled. */
  @Test
  void endpointsWithSwappedQueryValuesAreBothCrawled() throws IOException {
    String rows = "{\"queryKey\": \"rows\", \"queryValue\": \"${LW_BATCH_SIZE}\"}";
    String xy = ", {\"queryKey\": \"x\", \"queryValue\": \"%s\"}, {\"queryKey\": \"y\", \"queryValue\": \"%s\"}";
    List<Map<String, Object>> lines = run("basic-batch.json", s -> {
      // start is just past the first [{ and end is at the last ], so the text between them is
      // taken as the endpoint list.
      int start = s.indexOf("[{") + 1;
      int end = s.lastIndexOf(']');
      String endpoint = s.substring(start, end);
      // The endpoint text is written twice, once with x=1, y=2 after the rows query and once with
      // x=2, y=1, joined by a comma, so the list holds two endpoints.
      return s.substring(0, start) + endpoint.replace(rows, rows + String.format(xy, 1, 2)) + ", "
          + endpoint.replace(rows, rows + String.format(xy, 2, 1)) + s.substring(end);
    });

    assertEquals(List.of(), lines.get(0).get("errors"));
    // the stand-in ignores x and y: each endpoint pages 4 times
    assertEquals(8, ofType(lines, "candidate", "EndpointInput").size());
  }

  @Test
  void validatorRefusesConflictsAndBadCredentials() throws IOException {
    // Each edit breaks one rule, and exactly one message is expected each time: two auth blocks,
    // two paging blocks, a wrong basic password, a wrong OAuth secret, and a child pointing at an
    // unconfigured parent type.
    assertEquals("Cannot have two types of auth at the same time", validationError(run("oauth-next.json",
        s -> s.replace("\"basicAuth\": {}", "\"basicAuth\": {\"user\": \"alice\", \"password\": \"wonderland\"}"))));
    assertEquals("Cannot have two types of pagination at the same time", validationError(run("oauth-next.json",
        s -> s.replace("\"paginationByBatchSize\": {}", "\"paginationByBatchSize\": {\"batchSize\": 2}"))));
    assertEquals("Invalid basic auth credentials", validationError(run("basic-batch.json",
        s -> s.replace("\"wonderland\"", "\"wrong\""))));
    assertEquals("Error with OAuth validation", validationError(run("oauth-next.json",
        s -> s.replace("\"s3cret\"", "\"wrong\""))));
    assertTrue(validationError(run("hierarchy.json", s -> s.replace("\"comment\", \"parentObjectType\": \"item\"",
        "\"comment\", \"parentObjectType\": \"folder\"")))
        .contains("Parent Request 'folder' which was not configured"));
  }

  /** Without a password the crawl's requests are refused: each page request ends as an error. */
  @Test
  void refusedRequestEmitsError() throws IOException {
    // Emptying the basic auth block leaves the requests unauthenticated, so the server answers 401
    // and no items come out.
    List<Map<String, Object>> lines = run("basic-batch.json",
        s -> s.replace("{\"user\": \"alice\", \"password\": \"wonderland\"}", "{}"));
    assertEquals(0, ofType(lines, "document", "ParentObjectInput").size());
    assertTrue(lines.stream().anyMatch(l -> "error".equals(l.get("kind")) && l.toString().contains("status=401")));
  }

  private List<Map<String, Object>> run(String config, UnaryOperator<String> edit) throws IOException {
    String json = edit.apply(Files.readString(RESOURCES.resolve(config)))
        .replace("127.0.0.1:8089", "127.0.0.1:" + server.port());
    Map<String, Object> data = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    return new Host(RestPlugin.class, data, new LocalBlobResourceClient(blobs), null, System.out).run();
  }

  private static List<Map<String, Object>> ofType(List<Map<String, Object>> lines, String kind, String inputType) {
    // String.valueOf turns a missing input type into null text, which never matches; the leading
    // dot makes the simple name match only the whole last segment of the qualified name.
    return lines.stream().filter(l -> kind.equals(l.get("kind")))
        .filter(l -> String.valueOf(((Map<?, ?>) l.get("metadata")).get("_input_type_")).endsWith("." + inputType))
        .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> fields(Map<String, Object> line) {
    return (Map<String, Object>) line.get("fields");
  }

  @SuppressWarnings("unchecked")
  private static String validationError(List<Map<String, Object>> lines) {
    // Fails unless exactly one error was reported, listing them all in the message, and then
    // returns that error's message.
    List<Map<String, Object>> errors = (List<Map<String, Object>>) lines.get(0).get("errors");
    assertEquals(1, errors.size(), errors.toString());
    return String.valueOf(errors.get(0).get("message"));
  }
}
