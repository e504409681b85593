// Stand-in for the Box API (the 2.0 REST API and the OAuth token endpoint) that the Box connector, 009_box, crawls.
package com.ixsadex.stubs.box;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a data folder as one Box account, at {@code http://127.0.0.1:<port>/2.0/} (token URL
 * {@code /oauth2/token}). The folder's tree is "All Files" (folder id 0), less {@code box.json} at its top, which
 * holds the rest:
 * <pre>
 * {"clients": {"client id": "client secret"},
 *  "refreshTokens": {"refresh token": "user id"},
 *  "owner": "user id (owns the tree; default: the first user)",
 *  "users": [{"id", "login", "name", "role": "admin|coadmin|user", "status": "active|inactive|..."}],
 *  "groups": [{"id", "name", "description", "members": ["user id"]}],
 *  "collaborations": {"/path/in/the/tree": ["user or group id"]}}
 * </pre>
 * Item ids are computed from their paths, so they stay the same across restarts. Every request first compares the
 * tree and box.json with what was seen before and logs the differences as admin events (UPLOAD, EDIT, DELETE,
 * NEW_USER, DELETE_USER, GROUP_CREATION, GROUP_DELETION), read through {@code GET /2.0/events} by stream position.
 */
public final class BoxStandIn {

  private static final Gson JSON = new GsonBuilder().serializeNulls().create();
  private static final String ROOT_ID = "0";

  private final Path data;
  private final Map<String, String> tokens = new HashMap<>();
  private final List<JsonObject> events = new ArrayList<>();
  private final List<Instant> eventTimes = new ArrayList<>();
  private Map<String, Node> nodes;
  private JsonObject conf;
  private HttpServer server;

  /** A file or folder of the tree; path is relative to the data folder, "" for the root. */
  private record Node(String id, String path, String name, boolean folder, long size, Instant created,
      Instant modified, String parentId) {
  }

  public BoxStandIn(Path data) {
    this.data = data.toAbsolutePath().normalize();
  }

  public static void main(String[] args) throws IOException {
    BoxStandIn standIn = new BoxStandIn(Path.of(args[1]));
    standIn.start(Integer.parseInt(args[0]));
    System.out.println("Box stand-in: base URL " + standIn.baseUrl() + ", token URL " + standIn.tokenUrl());
  }

  public synchronized BoxStandIn start(int port) throws IOException {
    scan();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        handle(exchange);
      } catch (RuntimeException e) {
        send(exchange, 500, error(500, "internal_server_error", e.toString()));
      }
    });
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/2.0/";
  }

  public String tokenUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth2/token";
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    scan();
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = form(ex.getRequestURI().getRawQuery());
    if (path.equals("/oauth2/token") && ex.getRequestMethod().equals("POST")) {
      token(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      return;
    }
    List<String> parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toList();
    if (parts.isEmpty() || !parts.get(0).equals("2.0")) {
      send(ex, 404, error(404, "not_found", "Not Found"));
      return;
    }
    String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
    String me = tokens.get(auth.replaceFirst("^Bearer ", ""));
    if (me == null) {
      send(ex, 401, error(401, "unauthorized", "Unauthorized"));
      return;
    }
    // Any As-User value becomes the acting user, with no check that the user exists or that the
    // token's user may act for others, whereas Box refuses such requests.
    String asUser = ex.getRequestHeaders().getFirst("As-User");
    if (asUser != null) {
      me = asUser;
    }
    parts = parts.subList(1, parts.size());
    String kind = parts.get(0);
    String id = parts.size() > 1 ? parts.get(1) : null;
    String sub = parts.size() > 2 ? parts.get(2) : null;
    JsonElement answer = switch (kind) {
      // Users are listed only by marker, ignoring usemarker and offset, and a user's memberships
      // come back whole, ignoring limit and offset; Box pages the user list by offset unless
      // usemarker=true, and pages memberships by offset.
      case "users" -> id == null ? markerPage(all("users"), query)
          : sub == null ? user(id.equals("me") ? me : id)
          : "memberships".equals(sub) && user(id) != null ? entries(memberships(id)) : null;
      case "groups" -> id == null ? offsetPage(all("groups"), query) : group(id);
      case "folders" -> folder(id, sub, query);
      case "files" -> {
        Node file = nodes.get(id);
        if (file == null || file.folder()) {
          yield null;
        } else if ("content".equals(sub)) {
          // The bytes are sent directly with status 200, while Box answers a content download with
          // a 302 redirect to a download URL, or 202 while the file is not ready yet.
          byte[] bytes = Files.readAllBytes(data.resolve(file.path()));
          ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
          ex.sendResponseHeaders(200, bytes.length);
          ex.getResponseBody().write(bytes);
          yield JsonParser.parseString("\"sent\"");
        }
        yield sub == null ? item(file) : "collaborations".equals(sub) ? markerPage(collaborations(file), query) : null;
      }
      case "events" -> events(query);
      default -> null;
    };
    if (answer == null) {
      send(ex, 404, error(404, "not_found", "Not Found"));
    } else if (answer instanceof JsonObject o) {
      boolean error = o.has("type") && o.get("type").getAsString().equals("error");
      send(ex, error ? o.get("status").getAsInt() : 200, o);
    }
  }

  private JsonElement folder(String id, String sub, Map<String, String> query) {
    Node folder = nodes.get(id);
    if (folder == null || !folder.folder()) {
      return null;
    } else if (sub == null) {
      return item(folder);
    } else if (sub.equals("items")) {
      List<JsonElement> children = nodes.values().stream().filter(n -> id.equals(n.parentId()))
          .sorted(Comparator.comparing((Node n) -> !n.folder()).thenComparing(Node::name))
          .map(this::item).collect(Collectors.toList());
      return markerPage(children, query);
    }
    return sub.equals("collaborations") ? entries(collaborations(folder)) : null;
  }

  /** OAuth refresh tokens of box.json, and JWT assertions (whose signature is not checked). */
  private void token(HttpExchange ex, Map<String, String> form) throws IOException {
    JsonObject clients = conf.has("clients") ? conf.getAsJsonObject("clients") : new JsonObject();
    String clientId = form.getOrDefault("client_id", "");
    if (!clients.has(clientId) || !clients.get(clientId).getAsString().equals(form.get("client_secret"))) {
      sendTokenError(ex, "invalid_client", "The client credentials are invalid");
      return;
    }
    String userId = null;
    if ("refresh_token".equals(form.get("grant_type"))) {
      JsonObject refreshTokens = conf.has("refreshTokens") ? conf.getAsJsonObject("refreshTokens") : new JsonObject();
      JsonElement owner = refreshTokens.get(form.getOrDefault("refresh_token", ""));
      userId = owner == null ? null : owner.getAsString();
    } else if (form.getOrDefault("grant_type", "").endsWith("jwt-bearer") && form.containsKey("assertion")) {
      String[] jwt = form.get("assertion").split("\\.");
      JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]),
          StandardCharsets.UTF_8)).getAsJsonObject();
      userId = "user".equals(claims.get("box_sub_type").getAsString()) ? claims.get("sub").getAsString() : ownerId();
    }
    if (userId == null || user(userId) == null) {
      sendTokenError(ex, "invalid_grant", "Invalid refresh token");
      return;
    }
    String accessToken = UUID.randomUUID().toString();
    tokens.put(accessToken, userId);
    JsonObject answer = new JsonObject();
    answer.addProperty("access_token", accessToken);
    // expires_in says 3600 seconds, but tokens here stay valid until the process stops, whereas
    // Box rejects an access token once it has expired.
    answer.addProperty("expires_in", 3600);
    answer.add("restricted_to", new JsonArray());
    // A refresh grant gets its own refresh token back, and that token stays usable; Box returns a
    // new refresh token on each refresh, and the old one stops working.
    answer.addProperty("refresh_token", form.getOrDefault("refresh_token", accessToken));
    answer.addProperty("token_type", "bearer");
    send(ex, 200, answer);
  }

  private void sendTokenError(HttpExchange ex, String code, String description) throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("error", code);
    error.addProperty("error_description", description);
    send(ex, 400, error);
  }

  /** Events from stream_position on, created after created_after (RFC 3339), of the asked types. */
  private JsonElement events(Map<String, String> query) {
    // stream_type is ignored, and the position is an index into the events seen since this process
    // started, so it starts again at 0 after a restart; Box gives opaque positions.
    Instant after;
    try {
      after = OffsetDateTime.parse(query.getOrDefault("created_after", "1970-01-01T00:00:00Z")).toInstant();
    } catch (DateTimeParseException e) {
      return error(400, "bad_request", "Invalid created_after: " + e.getMessage());
    }
    Set<String> types = Set.of(query.getOrDefault("event_type", "").split(","));
    int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
    int position = Math.max(0, Integer.parseInt(query.getOrDefault("stream_position", "0")));
    JsonArray entries = new JsonArray();
    while (position < events.size() && entries.size() < limit) {
      JsonObject event = events.get(position);
      if (eventTimes.get(position).isAfter(after)
          && (types.contains("") || types.contains(event.get("event_type").getAsString()))) {
        entries.add(event);
      }
      position++;
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("chunk_size", entries.size());
    answer.addProperty("next_stream_position", String.valueOf(position));
    answer.add("entries", entries);
    return answer;
  }

  /** Reads the tree and box.json again; what changed since the last scan becomes events. */
  private void scan() {
    try {
      Path confFile = data.resolve("box.json");
      JsonObject newConf = Files.exists(confFile)
          ? JsonParser.parseString(Files.readString(confFile)).getAsJsonObject() : new JsonObject();
      Map<String, Node> newNodes = new LinkedHashMap<>();
      try (Stream<Path> paths = Files.walk(data)) {
        for (Path p : paths.sorted().toList()) {
          String rel = data.relativize(p).toString().replace('\\', '/');
          if (rel.equals("box.json")) {
            continue;
          }
          BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
          String parent = rel.isEmpty() ? null : idOf(rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "");
          newNodes.put(idOf(rel), new Node(idOf(rel), rel, rel.isEmpty() ? "All Files" : p.getFileName().toString(),
              a.isDirectory(), a.isDirectory() ? 0 : a.size(), a.creationTime().toInstant().truncatedTo(ChronoUnit.SECONDS),
              a.lastModifiedTime().toInstant().truncatedTo(ChronoUnit.SECONDS), parent));
        }
      }
      if (nodes != null) {
        JsonObject oldConf = conf;
        Map<String, Node> oldNodes = nodes;
        conf = newConf;
        nodes = newNodes;
        oldNodes.values().stream().filter(n -> !newNodes.containsKey(n.id()))
            .forEach(n -> itemEvent("DELETE", n, oldNodes));
        newNodes.values().forEach(n -> {
          Node old = oldNodes.get(n.id());
          if (old == null) {
            itemEvent("UPLOAD", n, newNodes);
          } else if (!n.folder() && (old.size() != n.size() || !old.modified().equals(n.modified()))) {
            itemEvent("EDIT", n, newNodes);
          }
        });
        diff(oldConf, newConf, "users", "NEW_USER", "DELETE_USER");
        diff(oldConf, newConf, "groups", "GROUP_CREATION", "GROUP_DELETION");
      }
      conf = newConf;
      nodes = newNodes;
    } catch (IOException e) {
      throw new IllegalStateException("Can't read " + data, e);
    }
  }

  private void itemEvent(String type, Node n, Map<String, Node> tree) {
    JsonObject source = new JsonObject();
    source.addProperty("item_type", n.folder() ? "folder" : "file");
    source.addProperty("item_id", n.id());
    source.addProperty("item_name", n.name());
    source.add("parent", mini(tree.get(n.parentId())));
    source.add("owned_by", miniUser(ownerId()));
    addEvent(type, source);
  }

  private void diff(JsonObject oldConf, JsonObject newConf, String key, String created, String deleted) {
    Map<String, JsonObject> before = byId(oldConf, key);
    Map<String, JsonObject> after = byId(newConf, key);
    before.forEach((id, o) -> {
      if (!after.containsKey(id)) {
        addEvent(deleted, principalSource(key, o));
      }
    });
    after.forEach((id, o) -> {
      if (!before.containsKey(id)) {
        addEvent(created, principalSource(key, o));
      }
    });
  }

  private static JsonObject principalSource(String key, JsonObject o) {
    JsonObject source = new JsonObject();
    if (key.equals("users")) {
      source.addProperty("type", "user");
      source.add("id", o.get("id"));
      source.add("name", o.get("name"));
      source.add("login", o.get("login"));
    } else {
      source.add("group_id", o.get("id"));
      source.add("group_name", o.get("name"));
    }
    return source;
  }

  private void addEvent(String type, JsonObject source) {
    Instant now = Instant.now();
    JsonObject event = new JsonObject();
    event.addProperty("type", "event");
    event.addProperty("event_id", UUID.randomUUID().toString());
    event.addProperty("event_type", type);
    event.addProperty("created_at", now.truncatedTo(ChronoUnit.SECONDS).toString());
    // created_by is always the tree owner, whereas Box names the user who made the change.
    event.add("created_by", miniUser(ownerId()));
    event.add("source", source);
    event.add("additional_details", null);
    events.add(event);
    eventTimes.add(now);
  }

  /**
   * Every item gets this same full field set whatever the fields query asks for, while Box returns
   * a default set and adds only the fields requested.
   */
  private JsonObject item(Node n) {
    JsonObject o = mini(n);
    o.addProperty("sequence_id", "0");
    o.addProperty("etag", String.valueOf(n.modified().getEpochSecond()));
    o.addProperty("description", "");
    o.addProperty("size", n.size());
    List<Node> ancestors = new ArrayList<>();
    for (Node p = nodes.get(n.parentId()); p != null; p = nodes.get(p.parentId())) {
      ancestors.add(0, p);
    }
    JsonObject pathCollection = new JsonObject();
    pathCollection.addProperty("total_count", ancestors.size());
    JsonArray entries = new JsonArray();
    ancestors.forEach(a -> entries.add(mini(a)));
    pathCollection.add("entries", entries);
    o.add("path_collection", pathCollection);
    o.addProperty("created_at", n.created().toString());
    o.addProperty("modified_at", n.modified().toString());
    o.add("created_by", miniUser(ownerId()));
    o.add("modified_by", miniUser(ownerId()));
    o.add("owned_by", miniUser(ownerId()));
    o.add("shared_link", null);
    o.add("parent", n.parentId() == null ? null : mini(nodes.get(n.parentId())));
    o.addProperty("item_status", "active");
    o.addProperty("has_collaborations", !collaborations(n).isEmpty());
    JsonObject permissions = new JsonObject();
    // Every permission is true for every caller, while Box works them out for the asking user.
    Stream.of("can_download", "can_upload", "can_rename", "can_delete", "can_share", "can_invite_collaborator",
        "can_set_share_access", "can_preview", "can_comment").forEach(p -> permissions.addProperty(p, true));
    o.add("permissions", permissions);
    if (!n.folder()) {
      o.addProperty("content_created_at", n.created().toString());
      o.addProperty("content_modified_at", n.modified().toString());
      o.addProperty("extension", n.name().contains(".") ? n.name().substring(n.name().lastIndexOf('.') + 1) : "");
      o.add("tags", new JsonArray());
    }
    return o;
  }

  private static JsonObject mini(Node n) {
    if (n == null) {
      return null;
    }
    JsonObject o = new JsonObject();
    o.addProperty("type", n.folder() ? "folder" : "file");
    o.addProperty("id", n.id());
    o.addProperty("name", n.name());
    return o;
  }

  /** The collaborations box.json gives the item's path ("/a/b"), as Box collaboration objects. */
  private List<JsonElement> collaborations(Node n) {
    JsonObject all = conf.has("collaborations") ? conf.getAsJsonObject("collaborations") : new JsonObject();
    List<JsonElement> out = new ArrayList<>();
    for (Map.Entry<String, JsonElement> e : all.entrySet()) {
      if (!e.getKey().replaceAll("^/+|/+$", "").equals(n.path())) {
        continue;
      }
      for (JsonElement principal : e.getValue().getAsJsonArray()) {
        String id = principal.getAsString();
        JsonObject who = user(id) != null ? miniUser(id) : group(id);
        if (who == null) {
          continue;
        }
        JsonObject accessibleBy = who.deepCopy();
        accessibleBy.remove("description");
        JsonObject c = new JsonObject();
        c.addProperty("type", "collaboration");
        c.addProperty("id", n.id() + "-" + id);
        c.add("created_by", miniUser(ownerId()));
        c.addProperty("created_at", n.created().toString());
        c.addProperty("modified_at", n.modified().toString());
        c.add("expires_at", null);
        c.addProperty("status", "accepted");
        c.add("accessible_by", accessibleBy);
        // The role is always editor and the status always accepted, while Box gives each
        // collaboration its own role and status.
        c.addProperty("role", "editor");
        c.add("item", mini(n));
        out.add(c);
      }
    }
    return out;
  }

  private List<JsonElement> memberships(String userId) {
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject g : byId(conf, "groups").values()) {
      if (g.has("members") && g.getAsJsonArray("members").contains(JsonParser.parseString("\"" + userId + "\""))) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "group_membership");
        m.addProperty("id", g.get("id").getAsString() + "-" + userId);
        m.add("user", miniUser(userId));
        JsonObject group = new JsonObject();
        group.addProperty("type", "group");
        group.add("id", g.get("id"));
        group.add("name", g.get("name"));
        m.add("group", group);
        m.addProperty("role", "member");
        out.add(m);
      }
    }
    return out;
  }

  private JsonObject user(String id) {
    JsonObject u = byId(conf, "users").get(id);
    if (u == null) {
      return null;
    }
    JsonObject o = u.deepCopy();
    o.addProperty("type", "user");
    return o;
  }

  private JsonObject miniUser(String id) {
    JsonObject u = user(id);
    if (u == null) {
      return null;
    }
    JsonObject o = new JsonObject();
    Stream.of("type", "id", "name", "login").forEach(k -> o.add(k, u.get(k)));
    return o;
  }

  private JsonObject group(String id) {
    JsonObject g = byId(conf, "groups").get(id);
    if (g == null) {
      return null;
    }
    JsonObject o = new JsonObject();
    o.addProperty("type", "group");
    Stream.of("id", "name", "description").forEach(k -> o.add(k, g.get(k)));
    return o;
  }

  private List<JsonElement> all(String key) {
    return byId(conf, key).keySet().stream().map(id -> (JsonElement) (key.equals("users") ? user(id) : group(id)))
        .collect(Collectors.toList());
  }

  private String ownerId() {
    if (conf.has("owner")) {
      return conf.get("owner").getAsString();
    }
    return byId(conf, "users").keySet().stream().findFirst().orElse(null);
  }

  private static Map<String, JsonObject> byId(JsonObject conf, String key) {
    Map<String, JsonObject> out = new LinkedHashMap<>();
    if (conf.has(key)) {
      conf.getAsJsonArray(key).forEach(e -> out.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject()));
    }
    return out;
  }

  /** {entries, limit, next_marker}: the marker is the index of the page's first entry. */
  private static JsonObject markerPage(List<JsonElement> all, Map<String, String> query) {
    // limit has no upper bound here, while Box caps the page size.
    int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
    int start = Integer.parseInt(query.getOrDefault("marker", "0"));
    int end = Math.min(all.size(), start + limit);
    JsonObject page = entries(all.subList(Math.min(start, end), end));
    page.addProperty("limit", limit);
    page.addProperty("next_marker", end < all.size() ? String.valueOf(end) : null);
    return page;
  }

  /** {entries, limit, offset, total_count}. */
  private static JsonObject offsetPage(List<JsonElement> all, Map<String, String> query) {
    int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
    JsonObject page = entries(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
    page.addProperty("limit", limit);
    page.addProperty("offset", offset);
    page.addProperty("total_count", all.size());
    return page;
  }

  private static JsonObject entries(List<JsonElement> list) {
    JsonObject o = new JsonObject();
    o.addProperty("total_count", list.size());
    JsonArray entries = new JsonArray();
    list.forEach(entries::add);
    o.add("entries", entries);
    return o;
  }

  private static JsonObject error(int status, String code, String message) {
    JsonObject o = new JsonObject();
    o.addProperty("type", "error");
    o.addProperty("status", status);
    o.addProperty("code", code);
    o.addProperty("message", message);
    return o;
  }

  /** A stable numeric id from the path; the root is "0". */
  private static String idOf(String rel) {
    if (rel.isEmpty()) {
      return ROOT_ID;
    }
    try {
      byte[] d = MessageDigest.getInstance("SHA-1").digest(rel.getBytes(StandardCharsets.UTF_8));
      long v = 0;
      for (int i = 0; i < 8; i++) {
        v = (v << 8) | (d[i] & 0xff);
      }
      return String.valueOf(1_000_000_000L + Math.floorMod(v, 9_000_000_000L));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> form(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return out;
  }

  private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
    byte[] bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
