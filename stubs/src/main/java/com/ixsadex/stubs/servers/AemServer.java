// Stand-in for an AEM author instance: the query builder, the CRX download servlet, raw page and asset GETs and the OAuth token endpoint, over a content tree kept as JSON files in a folder.
package com.ixsadex.stubs.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@code AemServer <port> <data folder>}: serves the content tree of the folder on 127.0.0.1 until stopped.
 *
 * <p>The tree: node {@code /a/b} is the file {@code <data>/a/b.json}, an object of its properties (at least
 * {@code jcr:primaryType}); an object inside it is a child node ({@code jcr:content}, {@code rep:policy} with its
 * {@code allow}/{@code deny} entries...). The node's other children are the files and folders in {@code <data>/a/b/};
 * a folder with no JSON file is an {@code nt:folder}. A {@code jcr:data} property names a file beside the JSON file
 * whose bytes are the node's binary. The tree is read again for every request, so edits show at once.
 *
 * <p>Users are {@code rep:User} nodes ({@code rep:authorizableId}, {@code rep:principalName}, {@code rep:password}),
 * groups are {@code rep:Group} nodes whose {@code rep:members} name members by id or principal name (answered as their
 * {@code jcr:uuid}, derived from the path unless given). Requests log in with Basic (a user and its password) or
 * with a Bearer token from {@code POST /oauth/token}, which grants tokens to the {@code oauth:Client} nodes
 * ({@code clientId}, {@code clientSecret}, {@code refreshToken}, {@code user}, {@code expiresIn} seconds): a refresh
 * token grant, or a JWT bearer grant whose assertion has the client id as {@code iss} and the user as {@code sub}
 * (its signature is not checked).
 */
public final class AemServer {

  private static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
      .disableHtmlEscaping().create();
  private static final Pattern GROUP = Pattern.compile("(\\d+_group)\\.(.+)");

  private final Path data;
  private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

  private AemServer(Path data) {
    this.data = data;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: AemServer <port> <data folder>");
      System.exit(2);
    }
    HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("AEM stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
  }

  /** Starts the server on 127.0.0.1 (port 0: a free one). */
  public static HttpServer start(int port, Path data) throws IOException {
    AemServer aem = new AemServer(data);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try (exchange) {
        aem.handle(exchange);
      } catch (RuntimeException e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    return server;
  }

  /** A node: its path, properties, child nodes and binary. */
  static final class Node {
    final String path;
    final Map<String, Object> props = new LinkedHashMap<>();
    final Map<String, Node> children = new LinkedHashMap<>();
    Path binary;

    Node(String path, String type) {
      this.path = path;
      props.put("jcr:primaryType", type);
    }

    String type() {
      return String.valueOf(props.get("jcr:primaryType"));
    }

    Stream<Node> walk() {
      return Stream.concat(Stream.of(this), children.values().stream().flatMap(Node::walk));
    }

    Node child(String relPath) {
      Node n = this;
      for (String name : relPath.split("/")) {
        if (!name.isEmpty() && n != null) {
          n = n.children.get(name);
        }
      }
      return n;
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    Map<String, String> params = params(ex);
    String path = ex.getRequestURI().getPath();
    Node root = load();
    if (path.equals("/oauth/token") && ex.getRequestMethod().equals("POST")) {
      token(ex, root, params);
      return;
    }
    if (!loggedIn(ex, root)) {
      ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"AEM\"");
      send(ex, 401, "text/plain", new byte[0]);
      return;
    }
    Node page = path.endsWith(".html") ? root.child(path.substring(0, path.length() - ".html".length())) : null;
    if (path.equals("/bin/querybuilder.json")) {
      send(ex, 200, "application/json", JSON.toJson(query(root, params)).getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/crx/de/download.jsp")) {
      String p = params.getOrDefault("path", "");
      Node node = p.endsWith("/jcr:data") ? root.child(p.substring(0, p.length() - "/jcr:data".length())) : null;
      sendBinary(ex, node);
    } else if (page != null && page.type().equals("cq:Page")) {
      send(ex, 200, "text/html", render(page));
    } else {
      Node node = root.child(path);
      // An asset's bytes are its original rendition; a file's are those of its jcr:content.
      Node withData = node == null ? null : Stream.of(node, node.child("jcr:content"),
          node.child("jcr:content/renditions/original/jcr:content"), node.child("jcr:content/renditions/original"))
          .filter(n -> n != null && n.binary != null).findFirst().orElse(null);
      sendBinary(ex, withData);
    }
  }

  // ---- the tree

  private Node load() {
    Node root = new Node("/", "rep:root");
    loadChildren(root, data);
    Map<String, String> uuids = new HashMap<>();
    List<Node> authorizables = root.walk().filter(n -> n.type().equals("rep:User") || n.type().equals("rep:Group"))
        .collect(Collectors.toList());
    for (Node n : authorizables) {
      n.props.putIfAbsent("jcr:uuid", UUID.nameUUIDFromBytes(n.path.getBytes(StandardCharsets.UTF_8)).toString());
      Stream.of("rep:authorizableId", "rep:principalName").map(n.props::get).filter(Objects::nonNull)
          .forEach(id -> uuids.put(id.toString(), n.props.get("jcr:uuid").toString()));
    }
    for (Node n : authorizables) {
      if (n.props.get("rep:members") instanceof Collection<?> members) {
        n.props.put("rep:members", members.stream().map(m -> uuids.getOrDefault(m.toString(), m.toString()))
            .collect(Collectors.toList()));
      }
    }
    return root;
  }

  private void loadChildren(Node parent, Path dir) {
    List<Path> entries;
    try (Stream<Path> list = Files.list(dir)) {
      entries = list.sorted().collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (Path entry : entries) {
      String file = entry.getFileName().toString();
      if (Files.isDirectory(entry)) {
        Node node = parent.children.computeIfAbsent(file, k -> new Node(join(parent.path, k), "nt:folder"));
        loadChildren(node, entry);
      } else if (file.endsWith(".json")) {
        String name = file.substring(0, file.length() - 5);
        Node node = parent.children.computeIfAbsent(name, k -> new Node(join(parent.path, k), "nt:unstructured"));
        try {
          readNode(node, JSON.fromJson(Files.readString(entry), new TypeToken<Map<String, Object>>() {}.getType()),
              dir);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void readNode(Node node, Map<String, Object> json, Path dir) {
    json.forEach((key, value) -> {
      if (value instanceof Map) {
        Node child = new Node(join(node.path, key), "nt:unstructured");
        readNode(child, (Map<String, Object>) value, dir);
        node.children.put(key, child);
      } else if (key.equals("jcr:data")) {
        node.binary = dir.resolve(value.toString());
      } else {
        node.props.put(key, value);
      }
    });
  }

  private static String join(String parent, String name) {
    return parent.endsWith("/") ? parent + name : parent + "/" + name;
  }

  // ---- the query builder

  private static Map<String, Object> query(Node root, Map<String, String> params) {
    Predicate<Node> predicate = predicate(params);
    // Hits come in tree order, depth first with each folder's files sorted by name, because the
    // query builder's orderby parameter is never read here.
    List<Node> matches = root.walk().filter(n -> n != root).filter(predicate).collect(Collectors.toList());
    int offset = Integer.parseInt(params.getOrDefault("p.offset", "0"));
    int limit = Integer.parseInt(params.getOrDefault("p.limit", "10"));
    List<Node> page = matches.subList(Math.min(offset, matches.size()),
        limit < 0 ? matches.size() : Math.min(matches.size(), offset + limit));
    int depth = Integer.parseInt(params.getOrDefault("p.nodedepth", "0"));
    String hits = params.getOrDefault("p.hits", "simple");
    List<String> selected = List.of(params.getOrDefault("p.properties", "").split(" "));
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("success", true);
    answer.put("results", page.size());
    answer.put("total", matches.size());
    answer.put("more", false);
    answer.put("offset", offset);
    answer.put("hits", page.stream().map(n -> switch (hits) {
      case "full" -> fullHit(n, depth, true);
      case "selective" -> {
        Map<String, Object> all = fullHit(n, 0, true);
        all.keySet().retainAll(selected);
        yield all;
      }
      default -> simpleHit(n);
    }).collect(Collectors.toList()));
    return answer;
  }

  /** The predicates of one group (the root one: the request): path, type, property and N_group; ANDed unless p.or. */
  private static Predicate<Node> predicate(Map<String, String> params) {
    List<Predicate<Node>> all = new ArrayList<>();
    String path = params.get("path");
    if (path != null) {
      boolean exact = "true".equals(params.get("path.exact"));
      // Only path.exact is read here, so AEM's path.self, which also matches the path node itself,
      // and path.flat, which keeps only direct children, have no effect: a plain path always
      // matches every descendant and never the node itself.
      all.add(n -> exact ? n.path.equals(path) : n.path.startsWith(join(path, "")) && !n.path.equals(path));
    }
    String type = params.get("type");
    if (type != null) {
      all.add(n -> n.type().equals(type));
    }
    String property = params.get("property");
    if (property != null) {
      String value = params.get("property.value");
      // Only plain equality is checked, or presence when no property.value is given; AEM's
      // property.operation (like, unequals, exists and the others) and its numbered
      // property.N_value values are not read.
      all.add(n -> n.props.get(property) instanceof Collection<?> c
          ? c.stream().anyMatch(v -> String.valueOf(v).equals(value))
          : n.props.containsKey(property) && (value == null || String.valueOf(n.props.get(property)).equals(value)));
    }
    Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    params.forEach((k, v) -> {
      Matcher m = GROUP.matcher(k);
      if (m.matches()) {
        groups.computeIfAbsent(m.group(1), g -> new HashMap<>()).put(m.group(2), v);
      }
    });
    groups.values().forEach(g -> all.add(predicate(g)));
    boolean or = "true".equals(params.get("p.or"));
    return n -> or ? all.stream().anyMatch(p -> p.test(n)) : all.stream().allMatch(p -> p.test(n));
  }

  private static Map<String, Object> fullHit(Node n, int depth, boolean top) {
    Map<String, Object> hit = new LinkedHashMap<>();
    if (top) {
      hit.put("jcr:path", n.path);
    }
    hit.putAll(n.props);
    if (n.binary != null && Files.isRegularFile(n.binary)) {
      try {
        hit.put(":jcr:data", Files.size(n.binary));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    if (depth > 0) {
      n.children.forEach((name, child) -> hit.put(name, fullHit(child, depth - 1, false)));
    }
    return hit;
  }

  private static Map<String, Object> simpleHit(Node n) {
    // AEM's simple hits also carry excerpt, lastModified and created; this stub writes only path,
    // name and title.
    Map<String, Object> hit = new LinkedHashMap<>();
    hit.put("path", n.path);
    hit.put("name", n.path.substring(n.path.lastIndexOf('/') + 1));
    Node content = n.child("jcr:content");
    hit.put("title", String.valueOf((content != null ? content : n).props.getOrDefault("jcr:title", hit.get("name"))));
    return hit;
  }

  /** A page as HTML: its title, then the descriptions and texts under its jcr:content. */
  private static byte[] render(Node page) {
    // AEM renders a page through its components' scripts, whereas this stub builds the HTML itself
    // from the jcr:title and from every jcr:description and text property found under jcr:content.
    Node content = page.child("jcr:content");
    StringBuilder html = new StringBuilder("<html><head><title>");
    Object title = content == null ? null : content.props.get("jcr:title");
    html.append(escape(title == null ? page.path : title.toString())).append("</title></head><body>");
    if (content != null) {
      content.walk().forEach(n -> Stream.of("jcr:description", "text").map(n.props::get).filter(Objects::nonNull)
          .forEach(t -> html.append("<p>").append(escape(t.toString())).append("</p>")));
    }
    return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // ---- logins

  private boolean loggedIn(HttpExchange ex, Node root) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null) {
      return false;
    }
    if (auth.startsWith("Bearer ")) {
      Object[] grant = tokens.get(auth.substring(7).trim());
      return grant != null && (long) grant[1] > System.currentTimeMillis();
    }
    if (auth.startsWith("Basic ")) {
      String[] userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
          .split(":", 2);
      // Oak stores rep:password as a hash, whereas this stub compares the property as plain text
      // with the password sent.
      return userPass.length == 2 && root.walk().anyMatch(n -> n.type().equals("rep:User")
          && userPass[0].equals(n.props.get("rep:authorizableId")) && userPass[1].equals(n.props.get("rep:password")));
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private void token(HttpExchange ex, Node root, Map<String, String> params) throws IOException {
    Node client = root.walk().filter(n -> n.type().equals("oauth:Client"))
        .filter(n -> Objects.equals(n.props.get("clientId"), params.get("client_id")))
        .filter(n -> Objects.equals(n.props.get("clientSecret"), params.get("client_secret")))
        .findFirst().orElse(null);
    String user = null;
    if (client != null && "refresh_token".equals(params.get("grant_type"))
        && Objects.equals(client.props.get("refreshToken"), params.get("refresh_token"))) {
      user = String.valueOf(client.props.get("user"));
    } else if (client != null && "urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type"))) {
      String[] parts = params.getOrDefault("assertion", "").split("\\.");
      Map<String, Object> claims = parts.length < 2 ? Map.of() : JSON.fromJson(
          new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Map.class);
      boolean live = !(claims.get("exp") instanceof Number exp) || exp.longValue() * 1000 > System.currentTimeMillis();
      if (live && Objects.equals(claims.get("iss"), client.props.get("clientId")) && claims.get("sub") != null) {
        user = claims.get("sub").toString();
      }
    }
    if (user == null) {
      send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    long expiresIn = ((Number) client.props.getOrDefault("expiresIn", 3600L)).longValue();
    String token = UUID.randomUUID().toString();
    tokens.put(token, new Object[] {user, System.currentTimeMillis() + expiresIn * 1000});
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("access_token", token);
    answer.put("token_type", "Bearer");
    answer.put("expires_in", expiresIn);
    send(ex, 200, "application/json", JSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
  }

  // ---- HTTP

  private static Map<String, String> params(HttpExchange ex) throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    String query = ex.getRequestURI().getRawQuery();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String s : List.of(query == null ? "" : query, body)) {
      for (String pair : s.split("&")) {
        if (!pair.isEmpty()) {
          String[] kv = pair.split("=", 2);
          params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
              kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
      }
    }
    return params;
  }

  private static void sendBinary(HttpExchange ex, Node node) throws IOException {
    if (node == null || node.binary == null || !Files.isRegularFile(node.binary)) {
      send(ex, 404, "text/plain", new byte[0]);
    } else {
      send(ex, 200, "application/octet-stream", Files.readAllBytes(node.binary));
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
