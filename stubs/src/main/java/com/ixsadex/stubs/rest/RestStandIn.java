// Stand-in for a JSON REST service (the source the REST connector, 020_rest, crawls): items, children, files, basic auth, OAuth tokens.
package com.ixsadex.stubs.rest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a data folder:
 * <ul>
 *   <li>{@code GET|HEAD|POST /api/<collection>[/<id>/<child>...]?start=N&rows=M}: the JSON files of the folder
 *   {@code <data>/<collection>[/<id>/<child>...]}, sorted by name, as {@code {"items":[...], "start":N, "rows":M,
 *   "total":T, "next":"<url of the next page>"}}; "next" only while items are left. rows defaults to 10.</li>
 *   <li>{@code GET|HEAD /files/<path>} or {@code /api/<path>} of a file: its bytes, typed by its file name.</li>
 *   <li>{@code GET|POST /oauth/token}: client_id and client_secret as query params, headers, a JSON body or a form
 *   body; a known client gets {@code {"access_token":"...","token_type":"Bearer"}}.</li>
 * </ul>
 * When {@code <data>/auth.json} ({@code {"users": {"name": "password"}, "clients": {"id": "secret"}}}) exists,
 * /api and /files need {@code Authorization: Basic} of a user or {@code Bearer} of an issued token, else 401.
 */
public final class RestStandIn {

  private static final Gson JSON = new Gson();

  private final Path data;
  private final Map<String, String> users = new HashMap<>();
  private final Map<String, String> clients = new HashMap<>();
  private final boolean authRequired;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private HttpServer server;

  public RestStandIn(Path data) throws IOException {
    this.data = data.toAbsolutePath().normalize();
    Path auth = this.data.resolve("auth.json");
    this.authRequired = Files.exists(auth);
    if (authRequired) {
      Map<String, Map<String, String>> conf = JSON.fromJson(Files.readString(auth),
          new TypeToken<Map<String, Map<String, String>>>() {}.getType());
      users.putAll(conf.getOrDefault("users", Map.of()));
      clients.putAll(conf.getOrDefault("clients", Map.of()));
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: RestStandIn <port> <data folder>");
      System.exit(2);
    }
    RestStandIn standIn = new RestStandIn(Path.of(args[1]));
    standIn.start(Integer.parseInt(args[0]));
    System.err.println("REST stand-in on http://127.0.0.1:" + standIn.port() + " serving " + standIn.data);
  }

  /** Starts on 127.0.0.1; port 0 takes a free one. */
  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        handle(exchange);
      } catch (RuntimeException e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
    if (path.equals("/oauth/token")) {
      token(exchange, params);
      return;
    }
    if (!(path.startsWith("/api/") || path.startsWith("/files/"))) {
      send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (authRequired && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"rest-stand-in\"");
      send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
      return;
    }
    Path target = data.resolve(path.substring(1).replaceFirst("^api/", "")).normalize();
    if (!target.startsWith(data) || !Files.exists(target) || target.equals(data.resolve("auth.json"))) {
      send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    } else if (Files.isRegularFile(target)) {
      String type = URLConnection.guessContentTypeFromName(target.getFileName().toString());
      send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(target));
    } else {
      page(exchange, target, params);
    }
  }

  /** One page of the folder's JSON files, by start and rows. */
  private void page(HttpExchange exchange, Path folder, Map<String, String> params) throws IOException {
    List<Path> files;
    try (Stream<Path> list = Files.list(folder)) {
      files = list.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
    }
    int start = Integer.parseInt(params.getOrDefault("start", "0"));
    int rows = Integer.parseInt(params.getOrDefault("rows", "10"));
    List<Object> items = new ArrayList<>();
    for (Path file : files.subList(Math.min(start, files.size()), Math.min(start + rows, files.size()))) {
      items.add(JSON.fromJson(Files.readString(file), Object.class));
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("items", items);
    body.put("start", start);
    body.put("rows", rows);
    body.put("total", files.size());
    if (start + rows < files.size()) {
      String host = exchange.getRequestHeaders().getFirst("Host");
      body.put("next", String.format("http://%s%s?start=%d&rows=%d", host, exchange.getRequestURI().getPath(),
          start + rows, rows));
    }
    send(exchange, 200, "application/json", JSON.toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  /** Issues a token to a known client; the variables may come in the query, the headers or the body. */
  private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
    Map<String, String> values = new HashMap<>(params);
    for (String name : List.of("client_id", "client_secret")) {
      String header = exchange.getRequestHeaders().getFirst(name);
      if (header != null) {
        values.put(name, header);
      }
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (body.startsWith("{")) {
      Map<String, Object> json = JSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
      json.forEach((k, v) -> values.put(k, String.valueOf(v)));
    } else if (!body.isEmpty()) {
      values.putAll(parseForm(body));
    }
    String id = values.get("client_id");
    if (id == null || !clients.containsKey(id) || !clients.get(id).equals(values.get("client_secret"))) {
      send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.add(token);
    send(exchange, 200, "application/json",
        JSON.toJson(Map.of("access_token", token, "token_type", "Bearer")).getBytes(StandardCharsets.UTF_8));
  }

  private boolean authorized(String header) {
    if (header == null) {
      return false;
    }
    if (header.startsWith("Bearer ")) {
      return tokens.contains(header.substring(7).trim());
    }
    if (header.startsWith("Basic ")) {
      String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
          .split(":", 2);
      return pair.length == 2 && users.containsKey(pair[0]) && users.get(pair[0]).equals(pair[1]);
    }
    return false;
  }

  private static Map<String, String> parseForm(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null || raw.isEmpty()) {
      return out;
    }
    for (String pair : raw.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) {
        out.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
      }
    }
    return out;
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    if (exchange.getRequestMethod().equals("HEAD")) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
