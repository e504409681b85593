// Stand-in for the Kaltura API (api_v3, JSON) that the Kaltura connector, 014_kaltura, crawls.
package com.ixsadex.stubs.kaltura;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.kaltura.client.Client;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Answers {@code POST /api_v3/service/<service>/action/<action>} (JSON body, see the client stand-in's
 * BaseRequestBuilder) from a JSON data file, read again on every call so that changes show at once:
 * <pre>
 * {"partners":   [{"id": 4242, "adminSecret": "..."}],
 *  "entries":    [{"id", "name", "createdAt" (epoch s), "categoriesIds": "11,12", "entitledUsersEdit": "u1,u2", ...
 *                  any other media entry field}],
 *  "categories": [{"id", "name", "fullName", "owner", "users": ["user id"]}],
 *  "users":      [{"id", "screenName", "email", "roleIds": "3"}],
 *  "roles":      [{"id", "name"}],
 *  "metadata":   [{"objectId": "entry id", "xml": "&lt;metadata&gt;...&lt;/metadata&gt;"}]}
 * </pre>
 * Actions: media.list and media.get; list of category, categoryentry (from the entries' categoriesIds),
 * categoryuser (from the categories' users), metadata_metadata, userrole and user. A list applies its filter's
 * fields (idIn, idNotIn, nameLike, nameEqual, entryIdEqual, categoryIdIn, objectIdEqual, roleIdsEqual,
 * createdAtGreaterThanOrEqual; orderBy +field/-field), then its pager (pageSize default 30, pageIndex from 1).
 * Every call needs a session signed with a partner's adminSecret and not expired, else INVALID_KS.
 */
public final class KalturaStandIn {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final Path dataFile;
  private HttpServer server;

  public KalturaStandIn(Path dataFile) {
    this.dataFile = dataFile.toAbsolutePath();
  }

  public static void main(String[] args) throws IOException {
    KalturaStandIn standIn = new KalturaStandIn(Path.of(args[1])).start(Integer.parseInt(args[0]));
    System.out.println("Kaltura stand-in: endpoint " + standIn.endpoint());
  }

  public KalturaStandIn start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/api_v3/service/", exchange -> {
      try (exchange) {
        JsonNode answer;
        try {
          answer = handle(exchange);
        } catch (RuntimeException e) {
          answer = error("INTERNAL_SERVER_ERROR", e.toString());
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
    ((ExecutorService) server.getExecutor()).shutdownNow();
  }

  public String endpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  private JsonNode handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    if (path.length != 6 || !path[4].equals("action") || !exchange.getRequestMethod().equals("POST")) {
      return error("SERVICE_FORBIDDEN", "No such service or action: " + exchange.getRequestURI().getPath());
    }
    String service = path[3];
    String action = path[5];
    JsonNode request = JSON.readTree(exchange.getRequestBody().readAllBytes());
    JsonNode data = JSON.readTree(dataFile.toFile());
    String refused = checkSession(request.path("ks").asText(""), data);
    if (refused != null) {
      return error("INVALID_KS", "Invalid KS \"" + request.path("ks").asText("") + "\" Error: " + refused);
    }
    if (service.equals("media") && action.equals("get")) {
      String id = request.path("entryId").asText();
      return objects(data, "media").stream().filter(e -> e.path("id").asText().equals(id)).findFirst()
          .orElse(error("ENTRY_ID_NOT_FOUND", "Entry id \"" + id + "\" not found"));
    }
    List<ObjectNode> objects = objects(data, service);
    if (!action.equals("list") || objects == null) {
      return error("SERVICE_FORBIDDEN", "No such service or action: " + service + "." + action);
    }
    return list(objects, request.path("filter"), request.path("pager"), service);
  }

  /** Why the session is refused, or null when it is signed with its partner's secret and not expired. */
  private static String checkSession(String ks, JsonNode data) {
    String[] parts = ks.split("\\|", 3);
    if (parts.length != 3 || !parts[0].equals("v2")) {
      return "-1,INVALID_STR";
    }
    String signed;
    try {
      signed = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return "-1,INVALID_STR";
    }
    String[] sigAndPayload = signed.split("\\|", 2);
    String[] fields = sigAndPayload.length == 2 ? sigAndPayload[1].split(";", -1) : new String[0];
    if (fields.length != 5 || !fields[0].equals(parts[1])) {
      return "-1,INVALID_STR";
    }
    for (JsonNode partner : data.path("partners")) {
      if (partner.path("id").asText().equals(parts[1])) {
        try {
          if (!Client.sign(partner.path("adminSecret").asText(), sigAndPayload[1]).equals(sigAndPayload[0])) {
            return "-2,INVALID_SIGNATURE";
          }
        } catch (Exception e) {
          return "-2,INVALID_SIGNATURE";
        }
        return Long.parseLong(fields[3]) < System.currentTimeMillis() / 1000 ? "-3,EXPIRED" : null;
      }
    }
    return "-4,INVALID_PARTNER";
  }

  /** The objects a service lists, each with its objectType; null for a service not served. */
  private static List<ObjectNode> objects(JsonNode data, String service) {
    List<ObjectNode> out = new ArrayList<>();
    switch (service) {
      case "media" -> data.path("entries").forEach(e -> out.add(typed(e.deepCopy(), "KalturaMediaEntry")));
      case "category" -> data.path("categories").forEach(c -> {
        ObjectNode category = typed(c.deepCopy(), "KalturaCategory");
        category.remove("users");
        out.add(category);
      });
      case "categoryentry" -> data.path("entries").forEach(e -> split(e.path("categoriesIds").asText(""))
          .forEach(c -> out.add(typed(JSON.createObjectNode().put("categoryId", Integer.parseInt(c))
              .put("entryId", e.path("id").asText()), "KalturaCategoryEntry"))));
      case "categoryuser" -> data.path("categories").forEach(c -> c.path("users")
          .forEach(u -> out.add(typed(JSON.createObjectNode().put("categoryId", c.path("id").asInt())
              .put("userId", u.asText()), "KalturaCategoryUser"))));
      case "metadata_metadata" -> data.path("metadata").forEach(m -> out.add(typed(m.deepCopy(), "KalturaMetadata")
          .put("id", out.size() + 1)));
      case "userrole" -> data.path("roles").forEach(r -> out.add(typed(r.deepCopy(), "KalturaUserRole")));
      case "user" -> data.path("users").forEach(u -> out.add(typed(u.deepCopy(), "KalturaUser")));
      default -> {
        return null;
      }
    }
    return out;
  }

  private static ObjectNode typed(JsonNode object, String objectType) {
    return ((ObjectNode) object).put("objectType", objectType);
  }

  private static List<String> split(String csv) {
    return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
  }

  private static JsonNode list(List<ObjectNode> objects, JsonNode filter, JsonNode pager, String service) {
    List<ObjectNode> matching = new ArrayList<>(objects);
    for (Iterator<Map.Entry<String, JsonNode>> it = filter.fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> field = it.next();
      String name = field.getKey();
      String value = field.getValue().asText();
      if (name.equals("objectType")) {
        continue;
      } else if (name.equals("orderBy")) {
        if (!value.isEmpty()) {
          Comparator<ObjectNode> order = Comparator.comparing(o -> o.path(value.substring(1)),
              (a, b) -> a.isNumber() && b.isNumber() ? Double.compare(a.asDouble(), b.asDouble())
                  : a.asText().compareTo(b.asText()));
          matching.sort(value.startsWith("-") ? order.reversed() : order);
        }
        continue;
      }
      Predicate<ObjectNode> test = switch (name) {
        case "idIn" -> o -> split(value).contains(o.path("id").asText());
        case "idNotIn" -> o -> !split(value).contains(o.path("id").asText());
        case "nameLike" -> o -> o.path("name").asText().contains(value);
        case "nameEqual" -> o -> o.path("name").asText().equals(value);
        case "entryIdEqual" -> o -> o.path("entryId").asText().equals(value);
        case "categoryIdIn" -> o -> split(value).contains(o.path("categoryId").asText());
        case "objectIdEqual" -> o -> o.path("objectId").asText().equals(value);
        case "roleIdsEqual" -> o -> o.path("roleIds").asText().equals(value);
        case "createdAtGreaterThanOrEqual" -> o -> o.path("createdAt").asLong() >= field.getValue().asLong();
        default -> null;
      };
      if (test == null) {
        return error("PROPERTY_VALIDATION_NOT_SUPPORTED", "Filter field " + name + " is not supported");
      }
      matching.removeIf(test.negate());
    }
    // No upper bound is put on pageSize here; the Kaltura API caps a page at 500 objects.
    int pageSize = pager.path("pageSize").asInt(30);
    int pageIndex = Math.max(1, pager.path("pageIndex").asInt(1));
    ArrayNode page = JSON.createArrayNode();
    matching.stream().skip((long) (pageIndex - 1) * pageSize).limit(pageSize).forEach(page::add);
    String itemType = objects.isEmpty() ? "" : objects.get(0).path("objectType").asText();
    ObjectNode answer = JSON.createObjectNode();
    answer.put("objectType", (itemType.isEmpty() ? "Kaltura" + service : itemType) + "ListResponse");
    answer.put("totalCount", matching.size());
    answer.set("objects", page);
    return answer;
  }

  private static ObjectNode error(String code, String message) {
    ObjectNode error = JSON.createObjectNode();
    error.put("objectType", "KalturaAPIException");
    error.put("code", code);
    error.put("message", message);
    return error;
  }
}
