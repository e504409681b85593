/*
 * Starts S3Proxy with a filesystem backend in its own JVM once for the class, then for each test
 * fills a fresh bucket through an SDK client and runs the S3 plugin through Host against it. Each
 * test uses its own bucket and state file name, since the proxy, its data folder and the temporary
 * directory are shared across the class. The connector finds the proxy through SDK system
 * properties that are set at start and cleared at the end. It authenticates with the same key pair
 * that is written into the proxy's config. Tests cover a full crawl, a second run, filters, object
 * key mode, checkpoint restarts and validation errors.
 */
package com.ixsadex.connector.plugins.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * The S3 connector through the host stand-in, against S3Proxy (filesystem backend) started in its
 * own JVM from target/s3proxy/s3proxy.jar (copied there by the build).
 */
class S3ConnectorPluginTest {

  /**
   * Written into the proxy's identity and credential and used by both the test client and the
   * connector config, so all three must agree.
   */
  private static final String KEY = "test-key";
  private static final String SECRET = "test-secret";

  /**
   * Static, so the directory outlives single tests and BeforeAll can write the proxy's config,
   * data and log into it.
   */
  @TempDir
  static Path dir;

  private static Process server;
  private static S3Client s3;

  @BeforeAll
  static void startS3Proxy() throws Exception {
    int port;
    // Binds port 0 on loopback to learn a free port, then closes the socket so the proxy can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    String endpoint = "http://127.0.0.1:" + port;
    Path data = Files.createDirectories(dir.resolve("data"));
    Path conf = dir.resolve("s3proxy.conf");
    // Accepts both v2 and v4 signatures and stores objects under data; the empty last element ends
    // the file with a newline.
    Files.writeString(conf, String.join("\n",
        "s3proxy.authorization=aws-v2-or-v4",
        "s3proxy.endpoint=" + endpoint,
        "s3proxy.identity=" + KEY,
        "s3proxy.credential=" + SECRET,
        "jclouds.provider=filesystem",
        "jclouds.filesystem.basedir=" + data, ""));
    // Launches the same Java that runs the tests. The s3proxy.jar property can override the jar
    // path, and merged stdout and stderr go to a log that waitForPort reads if startup fails.
    server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
        System.getProperty("s3proxy.jar", "target/s3proxy/s3proxy.jar"), "--properties", conf.toString())
        .redirectErrorStream(true).redirectOutput(dir.resolve("s3proxy.log").toFile()).start();
    waitForPort(port);

    // The SDK's own settings point the connector's client at S3Proxy.
    System.setProperty("aws.endpointUrlS3", endpoint);
    // Gives the connector's client the same when-required checksum setting as the test client
    // built below.
    System.setProperty("aws.requestChecksumCalculation", "when_required");
    s3 = S3Client.builder().region(Region.US_EAST_1).endpointOverride(URI.create(endpoint))
        .forcePathStyle(true).requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(KEY, SECRET))).build();
  }

  @AfterAll
  static void stopS3Proxy() throws InterruptedException {
    // The null checks cover a BeforeAll that failed part way through.
    if (s3 != null) {
      s3.close();
    }
    System.clearProperty("aws.endpointUrlS3");
    System.clearProperty("aws.requestChecksumCalculation");
    if (server != null) {
      server.destroy();
      // Waits for the process to exit after destroy, before the temporary directory is removed.
      server.waitFor();
    }
  }

  private static void waitForPort(int port) throws Exception {
    // Tries to connect every 200 ms with a 500 ms timeout, and gives up with the proxy log once 60
    // seconds have passed or the process has died.
    long deadline = System.currentTimeMillis() + 60_000;
    while (true) {
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
        return;
      } catch (IOException e) {
        if (!server.isAlive() || System.currentTimeMillis() > deadline) {
          throw new IllegalStateException("S3Proxy did not start: " + Files.readString(dir.resolve("s3proxy.log")), e);
        }
        Thread.sleep(200);
      }
    }
  }

  /** A bucket with nested prefixes and objects of several types and sizes. */
  private static void fill(String bucket) {
    // Sizes matter for the filters: guide.txt and data.json are 7 bytes, run.log 8, readme.md 9,
    // page.html 11 and big.bin 5000. User metadata on readme.md and data.json shows up as
    // x-amz-meta- fields.
    s3.createBucket(b -> b.bucket(bucket));
    put(bucket, "readme.md", "text/markdown", "# Readme\n", Map.of("author", "ann"));
    put(bucket, "docs/guide.txt", "text/plain", "a guide", Map.of());
    put(bucket, "docs/data.json", "application/json", "{\"a\":1}", Map.of("project", "alpha"));
    put(bucket, "docs/sub/page.html", "text/html", "<p>page</p>", Map.of());
    put(bucket, "docs/sub/big.bin", "application/octet-stream", "x".repeat(5000), Map.of());
    put(bucket, "logs/run.log", "text/plain", "log line", Map.of());
  }

  private static void put(String bucket, String key, String type, String body, Map<String, String> metadata) {
    s3.putObject(b -> b.bucket(bucket).key(key).contentType(type).metadata(metadata), RequestBody.fromString(body));
  }

  /** The connector through the host stand-in; overrides: properties sections that replace the defaults. */
  private static Host host(String bucket, String overrides, Path state, PrintStream out) {
    // pageSize 2 makes the six objects list over several pages. Each override is a top-level
    // section that replaces its default whole, so an application override must restate bucketName.
    Gson gson = new Gson();
    @SuppressWarnings("unchecked")
    Map<String, Object> properties = gson.fromJson("{"
        + "\"application\": {\"bucketName\": \"" + bucket + "\"},"
        + "\"authenticationConfig\": {\"awsBasicAuthConfig\": {\"accessKey\": \"" + KEY + "\", \"secretKey\": \"" + SECRET + "\"}},"
        + "\"proxyConfig\": {}, \"requestConfig\": {\"pageSize\": 2}, \"regexConfig\": {}, \"extensionConfig\": {},"
        + "\"sizeLimitProperties\": {\"maxSizeBytes\": 1000}, \"documentsConfig\": {\"indexFolderMetadata\": true}}", Map.class);
    // An empty overrides string parses to an empty object and changes nothing.
    properties.putAll(gson.fromJson("{" + overrides + "}", Map.class));
    Map<String, Object> config = Map.of("id", "s3", "parserId", "default", "properties", properties);
    // out is a parameter so a test can capture the lines printed before run throws.
    return new Host(S3ConnectorPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state, out);
  }

  private static List<Map<String, Object>> run(String bucket, String overrides, Path state) {
    return host(bucket, overrides, state, System.out).run();
  }

  /** id to line, for the lines of one kind. */
  private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> lines, String kind) {
    // Keys are object keys or prefixes; the merge keeps the later line when an id repeats.
    return lines.stream().filter(l -> kind.equals(l.get("kind")))
        .collect(Collectors.toMap(l -> (String) l.get("id"), l -> l, (a, b) -> b));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> fields(Map<String, Object> line) {
    return (Map<String, Object>) line.get("fields");
  }

  @Test
  void crawlsTheBucket() {
    fill("crawl");
    // Excluding logs/.* turns logs/run.log into a skip, while the logs/ prefix still comes out as
    // a folder document.
    List<Map<String, Object>> lines = run("crawl", "\"regexConfig\": {\"exclusiveRegexes\": [\"logs/.*\"]}",
        dir.resolve("crawl.state.json"));

    assertEquals(List.of(), lines.get(0).get("errors"));
    Map<String, Map<String, Object>> content = byId(lines, "content");
    assertEquals(List.of("docs/data.json", "docs/guide.txt", "docs/sub/page.html", "readme.md"),
        content.keySet().stream().sorted().toList());
    Map<String, Object> readme = content.get("readme.md");
    assertEquals("# Readme\n", readme.get("head"));
    assertEquals("text/markdown", fields(readme).get("contentType"));
    assertEquals("crawl", fields(readme).get("bucketName"));
    assertEquals("ann", fields(readme).get("x-amz-meta-author"));
    assertEquals("alpha", fields(content.get("docs/data.json")).get("x-amz-meta-project"));
    // 11 is the byte length of the page.html body.
    assertEquals(11, content.get("docs/sub/page.html").get("size"));

    // indexFolderMetadata is true by default here, so each prefix is emitted as a document.
    assertTrue(byId(lines, "document").keySet().containsAll(List.of("docs/", "docs/sub/", "logs/")));
    Map<String, Map<String, Object>> skips = byId(lines, "skip");
    // big.bin's 5000 bytes exceed maxSizeBytes 1000.
    assertEquals(List.of("too-large"), skips.get("docs/sub/big.bin").get("conditions"));
    assertEquals(List.of("matches-exclusion-regex"), skips.get("logs/run.log").get("conditions"));
    assertTrue(byId(lines, "error").isEmpty(), () -> "errors: " + byId(lines, "error"));
  }

  @Test
  void secondRunSkipsUnchangedObjectsAndDeletesAVanishedOne() {
    fill("again");
    Path state = dir.resolve("again.state.json");
    run("again", "", state);
    // Removes one object between two runs that share a state file.
    s3.deleteObject(b -> b.bucket("again").key("docs/guide.txt"));

    List<Map<String, Object>> lines = run("again", "", state);

    // The vanished key is deleted, no object is sent again, and unchanged objects skip as
    // unmodified.
    assertEquals(List.of("docs/guide.txt"), List.copyOf(byId(lines, "delete").keySet()));
    assertEquals(Map.of(), byId(lines, "content"));
    assertEquals(List.of("File was unmodified"), byId(lines, "skip").get("readme.md").get("conditions"));
    assertTrue(byId(lines, "error").isEmpty(), () -> "errors: " + byId(lines, "error"));
  }

  @Test
  void filtersByExtensionRegexAndSizeAndFolderRule() {
    fill("filters");
    // guide.txt at 7 bytes falls under minSizeBytes 8, json is excluded by extension, logs/run.log
    // matches neither inclusive regex, and folders skip because indexFolderMetadata is off.
    List<Map<String, Object>> lines = run("filters", "\"extensionConfig\": {\"excludedFileExtensions\": [\"json\"]},"
        + "\"regexConfig\": {\"inclusiveRegexes\": [\"docs/.*\", \"readme.md\"]},"
        + "\"sizeLimitProperties\": {\"minSizeBytes\": 8, \"maxSizeBytes\": 1000},"
        + "\"documentsConfig\": {\"indexFolderMetadata\": false}", dir.resolve("filters.state.json"));

    assertEquals(List.of("docs/sub/page.html", "readme.md"),
        byId(lines, "content").keySet().stream().sorted().toList());
    Map<String, Map<String, Object>> skips = byId(lines, "skip");
    assertEquals(List.of("excluded-extension"), skips.get("docs/data.json").get("conditions"));
    assertEquals(List.of("does-not-match-inclusive-regex"), skips.get("logs/run.log").get("conditions"));
    assertEquals(List.of("too-small"), skips.get("docs/guide.txt").get("conditions"));
    assertEquals(List.of("indexFolderMetadata flag disabled"), skips.get("docs/").get("conditions"));
    assertTrue(byId(lines, "document").isEmpty());
  }

  @Test
  void objectKeysModeFetchesJustTheGivenKeys() {
    fill("keys");
    // The keys mix an object, a prefix and a key that does not exist. The prefix yields its folder
    // document and page.html, big.bin under it stays out of content because of its size, and the
    // missing key gives the one error.
    List<Map<String, Object>> lines = run("keys",
        "\"application\": {\"bucketName\": \"keys\", \"objectKeys\": [\"readme.md\", \"docs/sub/\", \"gone.txt\"]}",
        dir.resolve("keys.state.json"));

    assertEquals(List.of("docs/sub/page.html", "readme.md"),
        byId(lines, "content").keySet().stream().sorted().toList());
    assertEquals(List.of("docs/sub/"), List.copyOf(byId(lines, "document").keySet()));
    assertEquals(1, byId(lines, "error").size());
  }

  @Test
  void secondRunWithoutStrayDeletionRestartsFromTheCheckpoint() {
    fill("checkpoint");
    Path state = dir.resolve("checkpoint.state.json");
    // With stray deletion off, the first run leaves a checkpoint line whose id is checkpoint.
    List<Map<String, Object>> first = run("checkpoint", "\"enableStrayContentDeletion\": false", state);
    assertTrue(byId(first, "checkpoint").containsKey("checkpoint"));

    List<Map<String, Object>> lines = run("checkpoint", "\"enableStrayContentDeletion\": false", state);

    // The second run over the same state still emits the initial candidate, with no errors.
    assertTrue(byId(lines, "candidate").containsKey("initial"));
    assertTrue(byId(lines, "error").isEmpty(), () -> "errors: " + byId(lines, "error"));
  }

  @Test
  void validatorReportsBadCredentialsAndAMissingBucket() {
    s3.createBucket(b -> b.bucket("valid"));
    String badSecret = "\"authenticationConfig\": {\"awsBasicAuthConfig\": {\"accessKey\": \"" + KEY
        + "\", \"secretKey\": \"wrong\"}}";
    // The proxy refuses a wrong secret with 403, which is reported as a connection-error.
    Map<String, Object> bad = validation(run("valid", badSecret, null));
    assertEquals("connection-error", bad.get("code"));
    assertTrue(((String) bad.get("message")).contains("403"), (String) bad.get("message"));

    // A bucket that was never created is reported on the bucket-name field.
    Map<String, Object> missing = validation(run("nosuchbucket", "", null));
    assertEquals("bucket-name", missing.get("field"));
    assertTrue(((String) missing.get("message")).contains("does not exist"), (String) missing.get("message"));

    // Two auth types: the validator reports it; the crawl after it can't build a client and fails.
    String twoAuthTypes = "\"authenticationConfig\": {\"awsBasicAuthConfig\": {\"accessKey\": \"a\", \"secretKey\": \"b\"},"
        + "\"awsInstanceCredentialsAuthConfig\": {\"instanceCredentials\": true}}";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The print stream flushes each line, so the validation line is already in out when run
    // throws; it is parsed back from the first output line.
    assertThrows(RuntimeException.class, () -> host("valid", twoAuthTypes, null, new PrintStream(out, true)).run());
    @SuppressWarnings("unchecked")
    Map<String, Object> first = new Gson().fromJson(out.toString(StandardCharsets.UTF_8).lines().findFirst().orElseThrow(), Map.class);
    assertEquals("authentication", validation(List.of(first)).get("field"));
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> validation(List<Map<String, Object>> lines) {
    // Fails unless exactly one validation error was reported, and returns that error.
    List<Map<String, Object>> errors = (List<Map<String, Object>>) lines.get(0).get("errors");
    assertEquals(1, errors.size(), errors::toString);
    return errors.get(0);
  }
}
