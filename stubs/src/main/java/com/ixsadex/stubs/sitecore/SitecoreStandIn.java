// Stand-in for Sitecore's REST service (SSC: login, item by path, item by id, children, media) and, as H2 in MSSQLServer mode served over TCP, for the master database tables (Items, ArchivedItems, PublishQueue) that the connector's incremental query reads; both computed from an item history kept in a data folder.
package com.ixsadex.stubs.sitecore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.h2.tools.Server;

/**
 * {@code SitecoreStandIn <port> <data folder>}: the REST service on 127.0.0.1:{@code port}, the database on
 * 127.0.0.1:{@code port + 1} (JDBC URL {@code jdbc:h2:tcp://127.0.0.1:<port+1>/mem:sitecore_master;MODE=MSSQLServer}).
 *
 * <p>The data folder holds {@code users.json}, {@code {"users": {"<name in the sitecore domain>": "<password>"},
 * "databaseUser": "...", "databasePassword": "..."}}, and {@code history.jsonl}, the item history, one event per
 * line (blank lines and lines starting with {@code #} are skipped), in time order:
 * <ul>
 *   <li>{@code {"date": "2024-05-01T09:00:00Z", "action": "Created", "path": "/sitecore/content/Home/About",
 *   "template": "Page", "fields": {"Title": {"type": "Single-Line Text", "value": "About us"}}, "media":
 *   "files/report.pdf"}}: a new item (missing ancestors are created as folders); {@code id} may be given, else it is
 *   derived from the path; {@code media} names a file in the data folder, the bytes of a media item;</li>
 *   <li>{@code Saved} (its {@code fields} replace those of the same name) and {@code VersionAdded} (the version goes
 *   up) of the item at {@code path};</li>
 *   <li>{@code Deleted}: the item and the items below it go to the recycle bin.</li>
 * </ul>
 * The history is replayed whenever the file has changed (checked on each request): the REST answers come from the
 * item tree it gives, and the tables are filled again: {@code Items} (the live items), {@code ArchivedItems} (the
 * deleted ones) and {@code PublishQueue} (one row per item per event, the event's date and action).
 *
 * <p>REST: {@code POST /sitecore/api/ssc/auth/login} ({@code {"domain": "sitecore", "username", "password"}}: 200
 * with the {@code .ASPXAUTH} cookie, else 403); with that cookie (else 403) {@code GET /sitecore/api/ssc/item?path=},
 * {@code GET /sitecore/api/ssc/item/<id>} and {@code GET /sitecore/api/ssc/item/<id>/children} (404 for an unknown
 * item; {@code fields=a,b} keeps only those keys; {@code includeStandardTemplateFields=true} adds {@code __Created}
 * and {@code __Updated}; {@code includeMetadata=true} adds {@code "metadata": {"<field>": {"Type": "<type>"}}}); and
 * {@code GET /-/media/<id without dashes>.ashx}, the bytes of a media item (every item's {@code ItemMedialUrl}).
 */
public final class SitecoreStandIn {

  private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
  private static final String API = "/sitecore/api/ssc";
  private static final String MEDIA_LIBRARY = "/sitecore/media library";
  private static final UUID NO_ID = new UUID(0, 0);
  private static final DateTimeFormatter SITECORE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
      .withZone(ZoneOffset.UTC);
  private static final String DB_NAME = "sitecore_master";

  private final Path data;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private HttpServer http;
  private Server tcp;
  private Connection db;
  private String historyStamp = "";
  private Map<UUID, Node> items = new LinkedHashMap<>();

  /** One item of the replayed tree. */
  private static final class Node {
    UUID id;
    String name;
    UUID parentId;
    String template;
    Map<String, Map<String, String>> fields = new LinkedHashMap<>();
    String media;
    Instant created;
    Instant updated;
    int version = 1;
    boolean deleted;
  }

  private SitecoreStandIn(Path data) {
    this.data = data;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: SitecoreStandIn <port> <data folder>");
      System.exit(2);
    }
    int port = Integer.parseInt(args[0]);
    SitecoreStandIn standIn = start(port, port == 0 ? 0 : port + 1, Path.of(args[1]));
    System.out.println("Sitecore stand-in: REST on http://127.0.0.1:" + standIn.port() + ", database "
        + standIn.jdbcUrl() + ", serving " + args[1]);
  }

  /** Starts both servers on 127.0.0.1 (a port of 0: a free one). */
  public static SitecoreStandIn start(int port, int dbPort, Path data) throws IOException, SQLException {
    SitecoreStandIn standIn = new SitecoreStandIn(data);
    if (dbPort == 0) {
      try (ServerSocket socket = new ServerSocket(0)) {
        dbPort = socket.getLocalPort();
      }
    }
    Map<String, Object> users = standIn.users();
    standIn.db = DriverManager.getConnection("jdbc:h2:mem:" + DB_NAME + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
        String.valueOf(users.get("databaseUser")), String.valueOf(users.get("databasePassword")));
    try (Statement st = standIn.db.createStatement()) {
      st.execute("CREATE TABLE Items (ID UNIQUEIDENTIFIER PRIMARY KEY, Name NVARCHAR(256) NOT NULL, "
          + "TemplateID UNIQUEIDENTIFIER, MasterID UNIQUEIDENTIFIER, ParentID UNIQUEIDENTIFIER, Created DATETIME, "
          + "Updated DATETIME)");
      st.execute("CREATE TABLE ArchivedItems (ArchivalId UNIQUEIDENTIFIER PRIMARY KEY, ItemId UNIQUEIDENTIFIER, "
          + "Name NVARCHAR(256), TemplateID UNIQUEIDENTIFIER, MasterID UNIQUEIDENTIFIER, ParentID UNIQUEIDENTIFIER, "
          + "Created DATETIME, Updated DATETIME)");
      st.execute("CREATE TABLE PublishQueue (ID UNIQUEIDENTIFIER PRIMARY KEY, ItemID UNIQUEIDENTIFIER, "
          + "Language NVARCHAR(50), Version INT, Action NVARCHAR(50), Date DATETIME)");
    }
    standIn.refresh();
    standIn.tcp = Server.createTcpServer("-tcpPort", String.valueOf(dbPort)).start();
    standIn.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    standIn.http.setExecutor(Executors.newCachedThreadPool());
    standIn.http.createContext("/", exchange -> {
      try (exchange) {
        standIn.handle(exchange);
      } catch (RuntimeException | SQLException e) {
        send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
      }
    });
    standIn.http.start();
    return standIn;
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public int dbPort() {
    return tcp.getPort();
  }

  public String jdbcUrl() {
    return "jdbc:h2:tcp://127.0.0.1:" + dbPort() + "/mem:" + DB_NAME + ";MODE=MSSQLServer";
  }

  /** Stops both servers and drops the database. */
  public void stop() throws SQLException {
    http.stop(0);
    tcp.stop();
    try (Statement st = db.createStatement()) {
      st.execute("SHUTDOWN");
    }
  }

  private Map<String, Object> users() throws IOException {
    return JSON.fromJson(Files.readString(data.resolve("users.json")), new TypeToken<Map<String, Object>>() {}.getType());
  }

  private void handle(HttpExchange exchange) throws IOException, SQLException {
    refresh();
    String path = exchange.getRequestURI().getRawPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (path.equals(API + "/auth/login") && exchange.getRequestMethod().equals("POST")) {
      login(exchange);
      return;
    }
    if (path.startsWith("/-/media/") && path.endsWith(".ashx")) {
      Node node = byId(path.substring("/-/media/".length(), path.length() - ".ashx".length()));
      if (node == null || node.media == null) {
        send(exchange, 404, "text/plain", "No media".getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 200, mimeType(node.media), Files.readAllBytes(data.resolve(node.media)));
      }
      return;
    }
    if (!path.startsWith(API + "/item")) {
      send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (!loggedIn(exchange)) {
      sendJson(exchange, 403, Map.of("Message", "Authorization has been denied for this request."));
      return;
    }
    String rest = path.substring((API + "/item").length());
    Node node;
    boolean children = rest.endsWith("/children");
    if (rest.isEmpty() || rest.equals("/")) {
      node = byPath(query.getOrDefault("path", ""));
    } else {
      String id = URLDecoder.decode(children ? rest.substring(1, rest.length() - "/children".length()) : rest.substring(1),
          StandardCharsets.UTF_8);
      node = byId(id);
    }
    if (node == null) {
      sendJson(exchange, 404, Map.of("Message", "Item not found"));
    } else if (children) {
      List<Map<String, Object>> list = new ArrayList<>();
      childrenOf(node).forEach(child -> list.add(itemJson(child, query)));
      sendJson(exchange, 200, list);
    } else {
      sendJson(exchange, 200, itemJson(node, query));
    }
  }

  @SuppressWarnings("unchecked")
  private void login(HttpExchange exchange) throws IOException {
    Map<String, Object> body = JSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
        new TypeToken<Map<String, Object>>() {}.getType());
    Map<String, Object> users = (Map<String, Object>) users().getOrDefault("users", Map.of());
    Object password = body == null ? null : users.get(String.valueOf(body.get("username")));
    // Only users of the sitecore domain can log in here, whereas Sitecore can also authenticate
    // users of its other security domains.
    if (body == null || !"sitecore".equals(body.get("domain")) || password == null
        || !password.equals(body.get("password"))) {
      sendJson(exchange, 403, Map.of("Message", "Login failed"));
      return;
    }
    String session = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    sessions.add(session);
    exchange.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=" + session + "; path=/; HttpOnly");
    send(exchange, 200, "application/json", new byte[0]);
  }

  private boolean loggedIn(HttpExchange exchange) {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String part : header.split("[;,]")) {
        String[] pair = part.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals(".ASPXAUTH") && sessions.contains(pair[1].replace("\"", ""))) {
          return true;
        }
      }
    }
    return false;
  }

  private Map<String, Object> itemJson(Node node, Map<String, String> query) {
    Map<String, Object> item = new LinkedHashMap<>();
    Map<String, Object> metadata = new LinkedHashMap<>();
    String path = pathOf(node);
    item.put("ItemID", node.id.toString());
    item.put("ItemName", node.name);
    item.put("ItemPath", path);
    item.put("ParentID", node.parentId.toString());
    item.put("TemplateID", templateId(node.template).toString());
    item.put("TemplateName", node.template);
    // Every item exists in the single language en, both here and in the PublishQueue rows, whereas
    // Sitecore keeps separate versions and field values for each language.
    item.put("ItemLanguage", "en");
    item.put("ItemVersion", String.valueOf(node.version));
    Map<String, String> displayName = node.fields.get("__Display name");
    item.put("DisplayName", displayName != null ? displayName.get("value") : node.name);
    item.put("HasChildren", childrenOf(node).isEmpty() ? "False" : "True");
    item.put("ItemMedialUrl", "/-/media/" + node.id.toString().replace("-", "") + ".ashx");
    item.put("ItemUrl", path.toLowerCase(Locale.ROOT).replace(' ', '-'));
    node.fields.forEach((name, field) -> {
      item.put(name, field.getOrDefault("value", ""));
      metadata.put(name, Map.of("Type", field.getOrDefault("type", "Single-Line Text")));
    });
    if (node.media != null) {
      String file = Path.of(node.media).getFileName().toString();
      long size;
      try {
        size = Files.size(data.resolve(node.media));
      } catch (IOException e) {
        size = 0;
      }
      item.put("Size", String.valueOf(size));
      item.put("Mime Type", mimeType(file));
      item.put("Extension", file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "");
      for (String name : List.of("Size", "Mime Type", "Extension")) {
        metadata.put(name, Map.of("Type", "Single-Line Text"));
      }
    }
    // Only __Created and __Updated are added here, whereas Sitecore's standard template also
    // supplies fields such as __Revision, __Owner and __Sortorder.
    if ("true".equalsIgnoreCase(query.get("includeStandardTemplateFields"))) {
      item.put("__Created", SITECORE_DATE.format(node.created));
      item.put("__Updated", SITECORE_DATE.format(node.updated));
      metadata.put("__Created", Map.of("Type", "Datetime"));
      metadata.put("__Updated", Map.of("Type", "Datetime"));
    }
    if ("true".equalsIgnoreCase(query.get("includeMetadata"))) {
      item.put("metadata", metadata);
    }
    String fields = query.get("fields");
    if (fields != null && !fields.isBlank()) {
      List<String> keep = List.of(fields.split(","));
      item.keySet().removeIf(key -> !keep.contains(key));
    }
    return item;
  }

  private Node byPath(String path) {
    String wanted = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
    return items.values().stream().filter(n -> !n.deleted && pathOf(n).equalsIgnoreCase(wanted)).findFirst().orElse(null);
  }

  private Node byId(String id) {
    String hex = id.replace("{", "").replace("}", "").replace("-", "").toLowerCase(Locale.ROOT);
    return items.values().stream().filter(n -> !n.deleted && n.id.toString().replace("-", "").equals(hex))
        .findFirst().orElse(null);
  }

  private List<Node> childrenOf(Node node) {
    List<Node> children = new ArrayList<>();
    items.values().stream().filter(n -> !n.deleted && n.parentId.equals(node.id)).forEach(children::add);
    // Sitecore orders an item's children by their __Sortorder field before their names, whereas
    // here the name alone decides, ignoring case.
    children.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
    return children;
  }

  private String pathOf(Node node) {
    Node parent = items.get(node.parentId);
    return (parent == null ? "" : pathOf(parent)) + "/" + node.name;
  }

  private static UUID templateId(String template) {
    return UUID.nameUUIDFromBytes(("template:" + template).getBytes(StandardCharsets.UTF_8));
  }

  private static String mimeType(String file) {
    String type = URLConnection.guessContentTypeFromName(file);
    return type == null ? "application/octet-stream" : type;
  }

  /** Replays the history when the file has changed, and fills the tables again from it. */
  private synchronized void refresh() throws IOException, SQLException {
    Path history = data.resolve("history.jsonl");
    String stamp = Files.getLastModifiedTime(history).toMillis() + ":" + Files.size(history);
    if (stamp.equals(historyStamp)) {
      return;
    }
    Map<UUID, Node> replayed = new LinkedHashMap<>();
    List<Object[]> queue = new ArrayList<>();
    int lineNumber = 0;
    for (String line : Files.readAllLines(history)) {
      lineNumber++;
      if (line.isBlank() || line.trim().startsWith("#")) {
        continue;
      }
      Map<String, Object> event = JSON.fromJson(line, new TypeToken<Map<String, Object>>() {}.getType());
      try {
        apply(replayed, event, queue);
      } catch (RuntimeException e) {
        throw new IllegalArgumentException("history.jsonl line " + lineNumber + ": " + e.getMessage(), e);
      }
    }
    db.setAutoCommit(false);
    try (Statement st = db.createStatement();
         PreparedStatement item = db.prepareStatement("INSERT INTO Items VALUES (?, ?, ?, ?, ?, ?, ?)");
         PreparedStatement archived = db.prepareStatement("INSERT INTO ArchivedItems VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
         PreparedStatement publish = db.prepareStatement("INSERT INTO PublishQueue VALUES (?, ?, 'en', ?, ?, ?)")) {
      st.execute("DELETE FROM Items");
      st.execute("DELETE FROM ArchivedItems");
      st.execute("DELETE FROM PublishQueue");
      for (Node n : replayed.values()) {
        PreparedStatement insert = n.deleted ? archived : item;
        int i = 1;
        if (n.deleted) {
          insert.setObject(i++, UUID.nameUUIDFromBytes(("archive:" + n.id).getBytes(StandardCharsets.UTF_8)));
        }
        insert.setObject(i++, n.id);
        insert.setString(i++, n.name);
        insert.setObject(i++, templateId(n.template));
        insert.setObject(i++, NO_ID);
        insert.setObject(i++, n.parentId);
        insert.setTimestamp(i++, utc(n.created));
        insert.setTimestamp(i, utc(n.updated));
        insert.executeUpdate();
      }
      int row = 0;
      for (Object[] change : queue) {
        Node n = (Node) change[0];
        publish.setObject(1, UUID.nameUUIDFromBytes(("queue:" + row++).getBytes(StandardCharsets.UTF_8)));
        publish.setObject(2, n.id);
        publish.setInt(3, (Integer) change[3]);
        publish.setString(4, (String) change[1]);
        publish.setTimestamp(5, utc((Instant) change[2]));
        publish.executeUpdate();
      }
      db.commit();
    } catch (SQLException e) {
      db.rollback();
      throw e;
    } finally {
      db.setAutoCommit(true);
    }
    items = replayed;
    historyStamp = stamp;
  }

  /** The UTC wall time, as Sitecore keeps its dates. */
  private static Timestamp utc(Instant instant) {
    return Timestamp.valueOf(instant.atOffset(ZoneOffset.UTC).toLocalDateTime());
  }

  @SuppressWarnings("unchecked")
  private void apply(Map<UUID, Node> tree, Map<String, Object> event, List<Object[]> queue) {
    Instant date = Instant.parse(String.valueOf(event.get("date")));
    String action = String.valueOf(event.get("action"));
    String path = String.valueOf(event.get("path"));
    Node node = find(tree, path);
    switch (action) {
      case "Created" -> {
        if (node != null) {
          throw new IllegalArgumentException(path + " exists");
        }
        node = create(tree, path, String.valueOf(event.getOrDefault("template", "Folder")),
            (String) event.get("id"), date, queue);
        node.media = (String) event.get("media");
        node.fields.putAll((Map<String, Map<String, String>>) event.getOrDefault("fields", Map.of()));
      }
      case "Saved", "VersionAdded" -> {
        if (node == null) {
          throw new IllegalArgumentException(path + " not found");
        }
        node.fields.putAll((Map<String, Map<String, String>>) event.getOrDefault("fields", Map.of()));
        if (action.equals("VersionAdded")) {
          // Only the version number goes up and the fields are overwritten in place, whereas
          // Sitecore keeps every version with its own field values.
          node.version++;
        }
        node.updated = date;
        queue.add(new Object[] {node, action, date, node.version});
      }
      case "Deleted" -> {
        if (node == null) {
          throw new IllegalArgumentException(path + " not found");
        }
        delete(tree, node, date, queue);
      }
      default -> throw new IllegalArgumentException("unknown action " + action);
    }
  }

  private Node create(Map<UUID, Node> tree, String path, String template, String id, Instant date,
      List<Object[]> queue) {
    int slash = path.lastIndexOf('/');
    Node parent = slash <= 0 ? null : find(tree, path.substring(0, slash));
    if (parent == null && slash > 0) {
      parent = create(tree, path.substring(0, slash), "Folder", null, date, queue);
    }
    Node node = new Node();
    node.id = id != null ? UUID.fromString(id.replace("{", "").replace("}", ""))
        : UUID.nameUUIDFromBytes(("item:" + path.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    node.name = path.substring(slash + 1);
    node.parentId = parent == null ? NO_ID : parent.id;
    node.template = template;
    node.created = date;
    node.updated = date;
    tree.remove(node.id);
    tree.put(node.id, node);
    queue.add(new Object[] {node, "Created", date, node.version});
    return node;
  }

  private void delete(Map<UUID, Node> tree, Node node, Instant date, List<Object[]> queue) {
    for (Node child : new ArrayList<>(tree.values())) {
      if (!child.deleted && child.parentId.equals(node.id)) {
        delete(tree, child, date, queue);
      }
    }
    node.deleted = true;
    queue.add(new Object[] {node, "Deleted", date, node.version});
  }

  private Node find(Map<UUID, Node> tree, String path) {
    return tree.values().stream()
        .filter(n -> !n.deleted && pathIn(tree, n).equalsIgnoreCase(path)).findFirst().orElse(null);
  }

  private static String pathIn(Map<UUID, Node> tree, Node node) {
    Node parent = tree.get(node.parentId);
    return (parent == null ? "" : pathIn(tree, parent)) + "/" + node.name;
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> params = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
    send(exchange, status, "application/json; charset=utf-8", JSON.toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
