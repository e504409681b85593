// Stand-in for Microsoft Graph v1.0 (users, groups, memberships, OneDrive drives, items, delta, permissions, content) and its OAuth2 token endpoint, answering from a data folder.
package com.ixsadex.stubs.msgraph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * {@code MsGraphStandIn <port> <data folder>}. The data folder holds {@code directory.json} (token
 * clients, users, groups with their members, extra shares, page size, token lifetime) and
 * {@code drives/<userPrincipalName>/}, each user's OneDrive as a folder tree. Everything is read
 * again on each request, so edits show in the next answer. Graph's service root is
 * {@code http://127.0.0.1:<port>/v1.0}; the token endpoint is
 * {@code http://127.0.0.1:<port>/<tenant>/oauth2/v2.0/token}. Delta tokens carry the state they
 * were made from (item ids with a stamp of path, size and modification time), so a delta link
 * lists what changed and what vanished since it was given, even after a restart.
 */
public class MsGraphStandIn {

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final String ROOT = "/v1.0";

  private final HttpServer server;
  private final Path dataDir;
  private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
  private final AtomicInteger tokensIssued = new AtomicInteger();

  public MsGraphStandIn(int port, Path dataDir) throws IOException {
    this.dataDir = dataDir;
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: MsGraphStandIn <port> <data folder>");
      System.exit(2);
    }
    MsGraphStandIn standIn = new MsGraphStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
    standIn.start();
    System.out.println("Microsoft Graph stand-in: service root http://127.0.0.1:" + standIn.getPort() + ROOT
        + ", login URL http://127.0.0.1:" + standIn.getPort());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
    ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Makes every token given so far invalid, as if it had expired. */
  public void revokeTokens() {
    tokens.clear();
  }

  public int tokensIssued() {
    return tokensIssued.get();
  }

  /** An answer: status and JSON body, or raw bytes. */
  private record Reply(int status, Object json, byte[] bytes, String contentType) {
    static Reply json(int status, Object json) {
      return new Reply(status, json, null, "application/json");
    }

    static Reply error(int status, String code, String message) {
      JsonObject error = new JsonObject();
      error.addProperty("code", code);
      error.addProperty("message", message);
      JsonObject body = new JsonObject();
      body.add("error", error);
      return json(status, body);
    }
  }

  /** One request: its path segments after /v1.0, its query and the base URL the client used. */
  private record Call(String[] seg, Map<String, String> query, String base, String path) {
    int top(int pageSize) {
      return Math.max(1, Math.min(pageSize, Integer.parseInt(query.getOrDefault("$top", "" + pageSize))));
    }

    int skip() {
      // $skiptoken is read as a plain decimal item offset, whereas Graph's skip tokens are opaque
      // strings that a client only copies from @odata.nextLink.
      return Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      reply = route(exchange);
    } catch (RuntimeException e) {
      reply = Reply.error(500, "generalException", e.toString());
    }
    byte[] body = reply.bytes != null ? reply.bytes : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", reply.contentType);
    exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private Reply route(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
    String host = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + getPort());
    JsonObject dir = directory();
    if (exchange.getRequestMethod().equals("POST") && path.matches("/[^/]+/oauth2/v2\\.0/token")) {
      return token(dir, path.split("/")[1], parseForm(new String(exchange.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8)));
    }
    // Any method other than GET under /v1.0 gets a 400 here, whereas Graph also takes POST, PATCH
    // and DELETE on users, groups and drive items.
    if (!(path.startsWith(ROOT + "/") || path.equals(ROOT)) || !exchange.getRequestMethod().equals("GET")) {
      return Reply.error(400, "BadRequest", "Unsupported request " + exchange.getRequestMethod() + " " + path);
    }
    if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
      return Reply.error(401, "InvalidAuthenticationToken", "Access token is missing, unknown or expired.");
    }
    if (path.equals(ROOT)) {
      // the service document: the entity sets served
      JsonObject body = new JsonObject();
      body.addProperty("@odata.context", "http://" + host + ROOT + "/$metadata");
      JsonArray sets = new JsonArray();
      for (String name : List.of("users", "groups", "drives")) {
        JsonObject set = new JsonObject();
        set.addProperty("name", name);
        set.addProperty("kind", "EntitySet");
        set.addProperty("url", name);
        sets.add(set);
      }
      body.add("value", sets);
      return Reply.json(200, body);
    }
    String rest = path.substring(ROOT.length() + 1);
    Call call = new Call(rest.split("/"), query, "http://" + host + ROOT, path);
    String[] s = call.seg;
    int pageSize = dir.has("pageSize") ? dir.get("pageSize").getAsInt() : 100;
    if (s[0].equals("users") || s[0].equals("groups")) {
      boolean users = s[0].equals("users");
      List<JsonObject> all = users ? users(dir) : groups(dir);
      if (s.length == 1) {
        return page(call, all, pageSize);
      }
      if (s.length == 2 && (s[1].equals("delta") || s[1].equals("microsoft.graph.delta"))) {
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        Map<String, String> stamps = new LinkedHashMap<>();
        all.forEach(o -> {
          byId.put(id(o), o);
          stamps.put(id(o), hash(GSON.toJson(o), 8));
        });
        return delta(call, byId, stamps, pageSize, id -> {
          JsonObject removed = new JsonObject();
          removed.addProperty("id", id);
          JsonObject reason = new JsonObject();
          // Every vanished user or group is reported with reason "deleted". Graph also uses reason
          // "changed" for objects that were deleted but can still be restored.
          reason.addProperty("reason", "deleted");
          removed.add("@removed", reason);
          return removed;
        });
      }
      Optional<JsonObject> found = all.stream()
          .filter(o -> id(o).equals(s[1]) || s[1].equalsIgnoreCase(str(o, "userPrincipalName"))).findFirst();
      if (found.isEmpty()) {
        return Reply.error(404, "Request_ResourceNotFound", "No " + s[0] + " object '" + s[1] + "'.");
      }
      JsonObject object = found.get();
      if (s.length == 2) {
        return Reply.json(200, object);
      }
      switch (s[2]) {
        case "drives":
          if (!users) {
            break;
          }
          List<JsonObject> drives = new ArrayList<>();
          Path folder = driveFolder(str(object, "userPrincipalName"));
          if (Files.isDirectory(folder)) {
            drives.add(drive(object));
          }
          return page(call, drives, pageSize);
        case "memberOf":
          return page(call, groups(dir).stream().filter(g -> members(dir, g).contains(id(object)))
              .map(g -> typed(g, "group")).collect(Collectors.toList()), pageSize);
        case "members":
          if (users) {
            break;
          }
          List<String> memberIds = members(dir, object);
          List<JsonObject> members = new ArrayList<>();
          users(dir).stream().filter(u -> memberIds.contains(id(u))).forEach(u -> members.add(typed(u, "user")));
          groups(dir).stream().filter(g -> memberIds.contains(id(g))).forEach(g -> members.add(typed(g, "group")));
          return page(call, members, pageSize);
        default:
          break;
      }
    } else if (s[0].equals("drives") && s.length >= 3) {
      Optional<JsonObject> owner = users(dir).stream().filter(u -> driveId(u).equals(s[1])).findFirst();
      if (owner.isEmpty() || !Files.isDirectory(driveFolder(str(owner.get(), "userPrincipalName")))) {
        return Reply.error(404, "itemNotFound", "No drive '" + s[1] + "'.");
      }
      Drive drive = new Drive(owner.get(), call.base);
      if (s.length == 4 && s[2].equals("root") && s[3].equals("delta")) {
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        Map<String, String> stamps = new LinkedHashMap<>();
        for (Path p : drive.tree()) {
          JsonObject item = drive.item(p);
          byId.put(id(item), item);
          stamps.put(id(item), drive.stamp(p));
        }
        return delta(call, byId, stamps, pageSize, id -> {
          JsonObject deleted = new JsonObject();
          deleted.addProperty("id", id);
          JsonObject state = new JsonObject();
          state.addProperty("state", "deleted");
          deleted.add("deleted", state);
          return deleted;
        });
      }
      // Under an item, only its content and permissions are served. A GET of the item itself, its
      // children, and path addressing such as root:/path all give 400 here, though Graph serves
      // each of them.
      if (s.length == 5 && s[2].equals("items")) {
        Optional<Path> item = drive.tree().stream().filter(p -> drive.itemId(p).equals(s[3])).findFirst();
        if (item.isEmpty()) {
          return Reply.error(404, "itemNotFound", "The resource could not be found.");
        }
        // The file's bytes come back directly with status 200. Graph answers a content request
        // with a 302 redirect to a short-lived, pre-authenticated download URL instead.
        if (s[4].equals("content") && Files.isRegularFile(item.get())) {
          String type = Optional.ofNullable(Files.probeContentType(item.get())).orElse("application/octet-stream");
          return new Reply(200, null, Files.readAllBytes(item.get()), type);
        }
        if (s[4].equals("permissions")) {
          return page(call, drive.permissions(dir, item.get()), pageSize);
        }
      }
    }
    return Reply.error(400, "BadRequest", "Unsupported request GET " + path);
  }

  // ---- tokens

  private Reply token(JsonObject dir, String tenant, Map<String, String> form) {
    // Only the client credentials grant is accepted here, and the scope parameter is never read.
    // The Microsoft identity platform's v2.0 token endpoint also serves other grants, such as
    // authorization code and refresh token, and requires a scope for client credentials.
    if (!"client_credentials".equals(form.get("grant_type"))) {
      return oauthError(400, "unsupported_grant_type", "Only client_credentials is served.");
    }
    for (JsonElement e : dir.has("clients") ? dir.getAsJsonArray("clients") : new JsonArray()) {
      JsonObject client = e.getAsJsonObject();
      if (str(client, "clientId").equals(form.get("client_id"))
          && (!client.has("tenant") || str(client, "tenant").equals(tenant))) {
        if (!str(client, "clientSecret").equals(form.get("client_secret"))) {
          return oauthError(401, "invalid_client", "The client secret is wrong.");
        }
        long lifetime = dir.has("tokenLifetimeSeconds") ? dir.get("tokenLifetimeSeconds").getAsLong() : 3600;
        String token = UUID.randomUUID().toString();
        tokens.put(token, Instant.now().plusSeconds(lifetime));
        tokensIssued.incrementAndGet();
        JsonObject reply = new JsonObject();
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", lifetime);
        reply.addProperty("access_token", token);
        return Reply.json(200, reply);
      }
    }
    return oauthError(400, "unauthorized_client", "No client '" + form.get("client_id") + "' in tenant '" + tenant + "'.");
  }

  private static Reply oauthError(int status, String error, String description) {
    JsonObject body = new JsonObject();
    body.addProperty("error", error);
    body.addProperty("error_description", description);
    return Reply.json(status, body);
  }

  private boolean authorized(String header) {
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
      return false;
    }
    Instant expiry = tokens.get(header.substring(7).trim());
    return expiry != null && expiry.isAfter(Instant.now());
  }

  // ---- paging and delta

  private static Reply page(Call call, List<JsonObject> all, int pageSize) {
    // Only $top and $skiptoken shape a page. Query options such as $select, $filter, $orderby and
    // $expand are ignored in this stub, while Graph applies them to collections.
    int skip = call.skip();
    int top = call.top(pageSize);
    JsonObject body = new JsonObject();
    JsonArray value = new JsonArray();
    all.stream().skip(skip).limit(top).forEach(value::add);
    body.add("value", value);
    if (skip + top < all.size()) {
      Map<String, String> next = new LinkedHashMap<>(call.query);
      next.put("$skiptoken", String.valueOf(skip + top));
      body.addProperty("@odata.nextLink", link(call, next));
    }
    return Reply.json(200, body);
  }

  /**
   * The changes since the state in $deltatoken (none: everything), paged; the last page's delta
   * link carries the current state.
   */
  private static Reply delta(Call call, Map<String, JsonObject> current, Map<String, String> stamps, int pageSize,
      java.util.function.Function<String, JsonObject> gone) {
    Map<String, String> since = decodeState(call.query.get("$deltatoken"));
    List<JsonObject> changes = new ArrayList<>();
    current.forEach((id, object) -> {
      if (!stamps.get(id).equals(since.get(id))) {
        changes.add(object);
      }
    });
    since.keySet().stream().filter(id -> !current.containsKey(id)).forEach(id -> changes.add(gone.apply(id)));
    Reply reply = page(call, changes, pageSize);
    JsonObject body = (JsonObject) reply.json;
    if (!body.has("@odata.nextLink")) {
      Map<String, String> q = new LinkedHashMap<>(call.query);
      q.remove("$skiptoken");
      q.put("$deltatoken", encodeState(stamps));
      body.addProperty("@odata.deltaLink", link(call, q));
    }
    return reply;
  }

  private static String link(Call call, Map<String, String> query) {
    return call.base + call.path.substring(ROOT.length()) + "?" + query.entrySet().stream()
        .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
  }

  private static String encodeState(Map<String, String> stamps) {
    byte[] raw = stamps.entrySet().stream().map(e -> e.getKey() + "\t" + e.getValue())
        .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8);
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    deflater.setInput(raw);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!deflater.finished()) {
      out.write(buf, 0, deflater.deflate(buf));
    }
    deflater.end();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
  }

  private static Map<String, String> decodeState(String token) {
    Map<String, String> state = new HashMap<>();
    if (token == null || token.isEmpty()) {
      return state;
    }
    try {
      Inflater inflater = new Inflater();
      inflater.setInput(Base64.getUrlDecoder().decode(token));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while (!inflater.finished()) {
        int n = inflater.inflate(buf);
        if (n == 0 && inflater.needsInput()) {
          break;
        }
        out.write(buf, 0, n);
      }
      inflater.end();
      for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
        int tab = line.indexOf('\t');
        if (tab > 0) {
          state.put(line.substring(0, tab), line.substring(tab + 1));
        }
      }
      return state;
    } catch (java.util.zip.DataFormatException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Bad $deltatoken", e);
    }
  }

  // ---- directory

  private JsonObject directory() throws IOException {
    Path file = dataDir.resolve("directory.json");
    return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
  }

  private static List<JsonObject> users(JsonObject dir) {
    return objects(dir, "users");
  }

  /** Groups as Graph shows them: without the data file's "members" list. */
  private static List<JsonObject> groups(JsonObject dir) {
    return objects(dir, "groups").stream().map(g -> {
      JsonObject copy = g.deepCopy();
      copy.remove("members");
      return copy;
    }).collect(Collectors.toList());
  }

  private static List<String> members(JsonObject dir, JsonObject group) {
    return objects(dir, "groups").stream().filter(g -> id(g).equals(id(group))).findFirst()
        .filter(g -> g.has("members"))
        .map(g -> g.getAsJsonArray("members").asList().stream().map(JsonElement::getAsString)
            .collect(Collectors.toList()))
        .orElse(List.of());
  }

  private static List<JsonObject> objects(JsonObject dir, String key) {
    List<JsonObject> list = new ArrayList<>();
    if (dir.has(key)) {
      dir.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
    }
    return list;
  }

  private static JsonObject typed(JsonObject object, String type) {
    JsonObject copy = object.deepCopy();
    copy.addProperty("@odata.type", "#microsoft.graph." + type);
    return copy;
  }

  private static String id(JsonObject o) {
    return str(o, "id");
  }

  private static String str(JsonObject o, String key) {
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
  }

  private Path driveFolder(String userPrincipalName) {
    return dataDir.resolve("drives").resolve(userPrincipalName);
  }

  private static String driveId(JsonObject user) {
    return "b!" + hash("drive:" + id(user), 20);
  }

  private static JsonObject drive(JsonObject user) {
    JsonObject drive = new JsonObject();
    drive.addProperty("id", driveId(user));
    drive.addProperty("driveType", "business");
    drive.addProperty("name", "OneDrive");
    JsonObject owner = new JsonObject();
    owner.add("user", identity(user));
    drive.add("owner", owner);
    return drive;
  }

  private static JsonObject identity(JsonObject principal) {
    JsonObject identity = new JsonObject();
    identity.addProperty("id", id(principal));
    identity.addProperty("displayName", str(principal, "displayName"));
    return identity;
  }

  // ---- drives

  /** One user's drive: the folder drives/<userPrincipalName>. */
  private final class Drive {
    final JsonObject owner;
    final String upn;
    final Path folder;
    final String driveId;
    final String base;

    Drive(JsonObject owner, String base) {
      this.owner = owner;
      this.upn = str(owner, "userPrincipalName");
      this.folder = driveFolder(upn);
      this.driveId = driveId(owner);
      this.base = base;
    }

    /** The root, then every folder before what it holds. */
    List<Path> tree() throws IOException {
      try (Stream<Path> walk = Files.walk(folder)) {
        return walk.sorted().collect(Collectors.toList());
      }
    }

    String rel(Path p) {
      return folder.relativize(p).toString().replace('\\', '/');
    }

    String itemId(Path p) {
      return p.equals(folder) ? "01ROOT" + hash(driveId, 10) : "01" + hash(driveId + "/" + rel(p), 16);
    }

    String stamp(Path p) throws IOException {
      return Files.isDirectory(p) ? hash("d:" + rel(p), 8)
          : hash("f:" + rel(p) + ":" + Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis(), 8);
    }

    JsonObject item(Path p) throws IOException {
      BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
      JsonObject item = new JsonObject();
      item.addProperty("id", itemId(p));
      item.addProperty("name", p.equals(folder) ? "root" : p.getFileName().toString());
      item.addProperty("webUrl", base.substring(0, base.length() - ROOT.length()) + "/personal/"
          + upn.replaceAll("[^A-Za-z0-9]", "_") + "/Documents" + (rel(p).isEmpty() ? "" : "/" + encodePath(rel(p))));
      item.addProperty("createdDateTime", attrs.creationTime().toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
      item.addProperty("lastModifiedDateTime",
          attrs.lastModifiedTime().toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
      JsonObject by = new JsonObject();
      by.add("user", identity(owner));
      item.add("createdBy", by);
      if (!p.equals(folder)) {
        JsonObject parent = new JsonObject();
        parent.addProperty("driveId", driveId);
        parent.addProperty("driveType", "business");
        parent.addProperty("id", itemId(p.getParent()));
        String parentRel = rel(p.getParent());
        parent.addProperty("path", "/drive/root:" + (parentRel.isEmpty() ? "" : "/" + parentRel));
        item.add("parentReference", parent);
      } else {
        item.add("root", new JsonObject());
      }
      if (attrs.isDirectory()) {
        JsonObject folderFacet = new JsonObject();
        try (Stream<Path> list = Files.list(p)) {
          folderFacet.addProperty("childCount", list.count());
        }
        item.add("folder", folderFacet);
        item.addProperty("size", 0);
      } else {
        JsonObject file = new JsonObject();
        file.addProperty("mimeType", Optional.ofNullable(Files.probeContentType(p)).orElse("application/octet-stream"));
        item.add("file", file);
        item.addProperty("size", attrs.size());
      }
      return item;
    }

    /**
     * The owner, then the shares the data file gives ("shares": {"<userPrincipalName>/<path>":
     * [user or group ids]}) on the item and, inherited, on its folders.
     */
    List<JsonObject> permissions(JsonObject dir, Path p) {
      List<JsonObject> permissions = new ArrayList<>();
      JsonObject ownerPermission = new JsonObject();
      ownerPermission.addProperty("id", "owner");
      JsonArray ownerRoles = new JsonArray();
      ownerRoles.add("owner");
      ownerPermission.add("roles", ownerRoles);
      JsonObject grantedTo = new JsonObject();
      grantedTo.add("user", identity(owner));
      ownerPermission.add("grantedTo", grantedTo);
      permissions.add(ownerPermission);
      JsonObject shares = dir.has("shares") ? dir.getAsJsonObject("shares") : new JsonObject();
      for (Path at = p; at != null && at.startsWith(folder); at = at.getParent()) {
        String key = upn + (rel(at).isEmpty() ? "" : "/" + rel(at));
        if (!shares.has(key)) {
          continue;
        }
        for (JsonElement e : shares.getAsJsonArray(key)) {
          String principal = e.getAsString();
          Optional<JsonObject> user = users(dir).stream().filter(u -> id(u).equals(principal)).findFirst();
          Optional<JsonObject> group = groups(dir).stream().filter(g -> id(g).equals(principal)).findFirst();
          if (user.isEmpty() && group.isEmpty()) {
            continue;
          }
          JsonObject permission = new JsonObject();
          permission.addProperty("id", hash(key + ":" + principal, 12));
          JsonArray roles = new JsonArray();
          // Each share from the data file grants the read role only. Graph permissions can also
          // carry other roles, such as write.
          roles.add("read");
          permission.add("roles", roles);
          JsonObject to = new JsonObject();
          to.add(user.isPresent() ? "user" : "group", identity(user.orElseGet(group::get)));
          permission.add(user.isPresent() ? "grantedTo" : "grantedToV2", to);
          if (!at.equals(p)) {
            JsonObject inherited = new JsonObject();
            inherited.addProperty("driveId", driveId);
            inherited.addProperty("id", itemId(at));
            permission.add("inheritedFrom", inherited);
          }
          permissions.add(permission);
        }
      }
      return permissions;
    }
  }

  private static String encodePath(String rel) {
    return Stream.of(rel.split("/")).map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"))
        .collect(Collectors.joining("/"));
  }

  private static String hash(String text, int length) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02X", b));
      }
      return hex.substring(0, length);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> parseForm(String raw) {
    Map<String, String> form = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) {
      return form;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return form;
  }
}
