// Stand-in for Google Cloud Storage (the JSON API calls and the OAuth token endpoint) that the GCS connector, 012_ixsadex, crawls.
package com.ixsadex.stubs.gcs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a data folder as the buckets of one project, at {@code http://127.0.0.1:<port>/}: each top-level folder is a
 * bucket, each file under it an object named by its path in that folder. {@code POST /token} is the token endpoint
 * (a key file's {@code token_uri}): it takes a service account's signed JWT (the jwt-bearer grant) when
 * {@code <data folder>/.keys/<client_email>.pem} holds that account's public key and the signature checks out, and
 * gives a token for the other calls. The object listing pages by name; a page holds {@code maxResults} objects, at
 * most {@code -Dgcs.maxResults} (default 1000, as the service). An object's generation is its file's modification
 * time in microseconds.
 * <pre>
 * GET /storage/v1/b                                  buckets
 * GET /storage/v1/b/{bucket}/o?prefix&amp;pageToken&amp;maxResults  objects
 * GET /storage/v1/b/{bucket}/o/{object}              one object
 * GET /download/storage/v1/b/{bucket}/o/{object}?alt=media[&amp;generation]  its bytes (Range: bytes=N- or N-M)
 * </pre>
 */
public final class GcsStandIn {

  private static final Gson JSON = new Gson();

  private final Path data;
  private final int maxResults;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final HttpServer server;

  /** maxResults: the most objects a page holds. */
  public GcsStandIn(int port, Path data, int maxResults) throws IOException {
    this.data = data.toAbsolutePath();
    this.maxResults = maxResults;
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    GcsStandIn standIn = new GcsStandIn(Integer.parseInt(args[0]), Path.of(args[1]),
        Integer.getInteger("gcs.maxResults", 1000));
    standIn.start();
    System.out.println("GCS stand-in at http://127.0.0.1:" + standIn.port() + "/ serving " + standIn.data);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getRawPath();
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI());
      if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
        token(ex);
        return;
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
        error(ex, 401, "Invalid Credentials");
        return;
      }
      boolean media = path.startsWith("/download/") || "media".equals(query.get("alt"));
      List<String> parts = Arrays.stream(path.replaceFirst("^(/download)?/storage/v1/", "").split("/"))
          .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
      if (parts.size() == 1 && parts.get(0).equals("b")) {
        listBuckets(ex);
      } else if (parts.size() == 3 && parts.get(0).equals("b") && parts.get(2).equals("o")) {
        listObjects(ex, parts.get(1), query);
      } else if (parts.size() == 4 && parts.get(0).equals("b") && parts.get(2).equals("o")) {
        object(ex, parts.get(1), parts.get(3), query, media);
      } else {
        error(ex, 404, "Not Found");
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      error(ex, 500, String.valueOf(e));
    }
  }

  /** The jwt-bearer grant: a JWT signed by a key whose public half is in .keys/. */
  private void token(HttpExchange ex) throws IOException {
    Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String[] jwt = form.getOrDefault("assertion", "").split("\\.");
    try {
      JsonObject claims = JsonParser.parseString(
          new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
      Path pem = data.resolve(".keys").resolve(claims.get("iss").getAsString() + ".pem");
      String base64 = Files.readString(pem).replaceAll("-----[A-Z ]+-----|\\s", "");
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
      Signature rsa = Signature.getInstance("SHA256withRSA");
      rsa.initVerify(key);
      rsa.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
      // Only the signature and exp are checked; Google's token endpoint also refuses an assertion
      // whose aud claim is not the token URI.
      if (!rsa.verify(Base64.getUrlDecoder().decode(jwt[2])) || claims.get("exp").getAsLong() < Instant.now().getEpochSecond()) {
        throw new IllegalArgumentException("bad signature or expired");
      }
    } catch (Exception e) {
      send(ex, 400, Map.of("error", "invalid_grant", "error_description", "Invalid JWT: " + e.getMessage()));
      return;
    }
    String token = UUID.randomUUID().toString();
    // Tokens are kept for the life of the process and never expire here, although the answer says
    // expires_in 3600; Google's access tokens stop working once that lifetime has passed.
    tokens.add(token);
    send(ex, 200, Map.of("access_token", token, "expires_in", 3600, "token_type", "Bearer"));
  }

  private void listBuckets(HttpExchange ex) throws IOException {
    List<Map<String, Object>> items;
    // Every top-level folder is listed and the list is never paged; the project query parameter,
    // which the Cloud Storage buckets.list call requires, is neither read nor checked.
    try (Stream<Path> s = Files.list(data)) {
      items = s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(n -> !n.startsWith("."))
          .sorted().map(n -> Map.<String, Object>of("kind", "storage#bucket", "id", n, "name", n)).toList();
    }
    send(ex, 200, Map.of("kind", "storage#buckets", "items", items));
  }

  private void listObjects(HttpExchange ex, String bucket, Map<String, String> query) throws IOException {
    Path root = bucketFolder(bucket);
    if (root == null) {
      error(ex, 404, "The specified bucket does not exist.");
      return;
    }
    // Only prefix, pageToken and maxResults are read; a delimiter parameter is ignored, so no
    // prefixes entry comes back and every object under the prefix is listed, unlike Cloud Storage,
    // which groups names at the delimiter.
    String prefix = query.getOrDefault("prefix", "");
    String after = query.getOrDefault("pageToken", "");
    int max = Math.min(maxResults, Integer.parseInt(query.getOrDefault("maxResults", String.valueOf(maxResults))));
    List<String> names;
    try (Stream<Path> s = Files.walk(root)) {
      names = s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/'))
          .filter(n -> n.startsWith(prefix) && n.compareTo(after) > 0).sorted().collect(Collectors.toList());
    }
    Map<String, Object> page = new LinkedHashMap<>();
    page.put("kind", "storage#objects");
    page.put("items", names.stream().limit(max).map(n -> describe(bucket, n, root.resolve(n))).toList());
    if (names.size() > max) {
      // the token is the page's last name: the next page starts after it
      page.put("nextPageToken", names.get(max - 1));
    }
    send(ex, 200, page);
  }

  private void object(HttpExchange ex, String bucket, String name, Map<String, String> query, boolean media)
      throws IOException {
    Path root = bucketFolder(bucket);
    Path file = root == null ? null : root.resolve(name).normalize();
    if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)
        || query.containsKey("generation") && !query.get("generation").equals(generation(file))) {
      error(ex, 404, "No such object: " + bucket + "/" + name);
      return;
    }
    if (!media) {
      send(ex, 200, describe(bucket, name, file));
      return;
    }
    byte[] bytes = Files.readAllBytes(file);
    int from = 0;
    int to = bytes.length - 1;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=")) {
      String[] fromTo = range.substring(6).split("-", -1);
      // A suffix range such as bytes=-500 leaves the start empty, so parseInt throws and the
      // handler answers 500, whereas Cloud Storage returns the last 500 bytes.
      from = Integer.parseInt(fromTo[0]);
      to = fromTo[1].isEmpty() ? to : Math.min(to, Integer.parseInt(fromTo[1]));
    }
    if (from > 0 && from >= bytes.length) {
      error(ex, 416, "Requested range not satisfiable");
      return;
    }
    ex.getResponseHeaders().set("Content-Type", contentType(file));
    ex.getResponseHeaders().set("x-goog-generation", generation(file));
    ex.getResponseHeaders().set("x-goog-stored-content-length", String.valueOf(bytes.length));
    int length = Math.max(0, to - from + 1);
    if (range != null) {
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
    }
    ex.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes, from, length);
    }
  }

  private Path bucketFolder(String bucket) {
    Path root = data.resolve(bucket).normalize();
    return !bucket.startsWith(".") && root.getParent().equals(data) && Files.isDirectory(root) ? root : null;
  }

  private static Map<String, Object> describe(String bucket, String name, Path file) {
    try {
      String generation = generation(file);
      String updated = Files.getLastModifiedTime(file).toInstant().toString();
      Map<String, Object> o = new LinkedHashMap<>();
      o.put("kind", "storage#object");
      o.put("id", bucket + "/" + name + "/" + generation);
      o.put("bucket", bucket);
      o.put("name", name);
      o.put("generation", generation);
      // Always 1 here; in Cloud Storage the metageneration grows each time the object's metadata
      // changes.
      o.put("metageneration", "1");
      o.put("contentType", contentType(file));
      o.put("size", String.valueOf(Files.size(file)));
      o.put("timeCreated", updated);
      o.put("updated", updated);
      return o;
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  private static String generation(Path file) throws IOException {
    return String.valueOf(Files.getLastModifiedTime(file).to(TimeUnit.MICROSECONDS));
  }

  private static String contentType(Path file) throws IOException {
    String type = Files.probeContentType(file);
    return type == null ? "application/octet-stream" : type;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return q;
  }

  private static void error(HttpExchange ex, int code, String message) throws IOException {
    send(ex, code, Map.of("error", Map.of("code", code, "message", message,
        "errors", List.of(Map.of("message", message, "reason", code == 404 ? "notFound" : "invalid")))));
  }

  private static void send(HttpExchange ex, int code, Object body) throws IOException {
    byte[] bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
