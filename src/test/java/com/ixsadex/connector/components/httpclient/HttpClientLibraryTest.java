/*
 * Runs the HTTP client library against a JDK HttpServer bound to a free loopback port, whose
 * handlers echo the request, stall, answer 404 or redirect. One server is started before all tests
 * and stopped after them, and each test builds its own client through the public builders and
 * checks status, headers, body and provider callbacks. The Apache client is checked for query
 * merging, per-request properties, header providers, POST bodies, HEAD, read timeouts and
 * status-gated parsing; the Jersey client for reading JSON across a redirect.
 */
package com.ixsadex.connector.components.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connector.components.httpclient.apache.ApacheClientWithParser;
import com.ixsadex.connector.components.httpclient.apache.builder.ApacheClientBuilder;
import com.ixsadex.connector.components.httpclient.apache.builder.ApacheClientWithParserBuilder;
import com.ixsadex.connector.components.httpclient.apache.request.GetRequestWithValidation;
import com.ixsadex.connector.components.httpclient.apache.response.ValidatedResponse;
import com.ixsadex.connector.components.httpclient.apache.status.DefaultHttpStatusGroup;
import com.ixsadex.connector.components.httpclient.common.HttpHeaders;
import com.ixsadex.connector.components.httpclient.config.ConnectionsConfig;
import com.ixsadex.connector.components.httpclient.config.TimeoutsConfig;
import com.ixsadex.connector.components.httpclient.config.builder.TimeoutsConfigBuilder;
import com.ixsadex.connector.components.httpclient.exceptions.ClientException;
import com.ixsadex.connector.components.httpclient.provider.AdditionalHeadersProvider;
import com.ixsadex.connector.components.httpclient.request.GetRequest;
import com.ixsadex.connector.components.httpclient.request.HeadRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequest;
import com.ixsadex.connector.components.httpclient.request.PostRequestBody;
import com.ixsadex.connector.components.httpclient.request.RequestProperties;
import com.ixsadex.connector.components.httpclient.response.Response;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTTP client library's public calls against a JDK HttpServer on loopback. */
class HttpClientLibraryTest {

  private static HttpServer server;
  private static String base;

  @BeforeAll
  static void start() throws IOException {
    // Port 0 makes the OS choose a free port, which base reads back once the server is bound, so
    // runs never clash on a fixed port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // answers with what it got: method, query, X-Token header, Content-Type and body
    server.createContext("/echo", ex -> reply(ex, 200, String.format("{\"method\":\"%s\",\"query\":\"%s\",\"token\":\"%s\","
        + "\"type\":\"%s\",\"body\":\"%s\"}", ex.getRequestMethod(), ex.getRequestURI().getQuery(),
        ex.getRequestHeaders().getFirst("X-Token"), ex.getRequestHeaders().get("Content-Type"),
        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\"", "'"))));
    // Waits 1500 ms before answering, far past the 300 ms read timeout of appliesTheReadTimeout;
    // on interrupt it restores the flag and still replies.
    server.createContext("/slow", ex -> {
      try {
        Thread.sleep(1500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      reply(ex, 200, "{}");
    });
    server.createContext("/missing", ex -> reply(ex, 404, "gone"));
    // The Location holds a space and a semicolon unencoded; JDK HttpServer picks the context whose
    // path is the longest matching prefix, so the redirected request still lands in the /echo
    // handler.
    server.createContext("/moved", ex -> {
      ex.getResponseHeaders().set("Location", "/echo moved;here");
      // Length -1 means no body follows; close ends the exchange.
      ex.sendResponseHeaders(302, -1);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop() {
    // Delay 0 stops at once without waiting for open exchanges.
    server.stop(0);
  }

  @Test
  void sendsParametersProviderHeadersAndReportsTheResponse() throws Exception {
    // Filled by handleResponse, so the test can see how often the provider was told of a response
    // and with which request properties.
    List<String> reported = new ArrayList<>();
    AdditionalHeadersProvider provider = new AdditionalHeadersProvider() {
      @Override
      public Map<String, Object> getHeaders(URI uri, RequestInfo requestInfo) {
        // Derives the header from the request's own properties: property user=u1 gives X-Token
        // t-u1, which the echo returns as token.
        return Map.of("X-Token", "t-" + requestInfo.properties().get("user"));
      }

      @Override
      public void handleResponse(ResponseInfo responseInfo) {
        reported.add(responseInfo.httpStatus() + " " + responseInfo.requestProperties().get("user"));
      }
    };
    // Both resources close in reverse order of declaration, the response before the client.
    try (Client client = ApacheClientBuilder.builder().additionalHeadersProvider(provider).build();
        Response response = client.send(GetRequest.builder(URI.create(base + "/echo?a=1"))
            .parameters(Map.of("b", "2"))
            .properties(RequestProperties.builder().property("user", "u1").build())
            .build())) {
      assertEquals(200, response.getStatus());
      // header names are looked up without regard to case
      assertEquals(List.of("application/json"), response.getHeaders().values().get("content-type"));
      String body = read(response.getInputStream().orElseThrow());
      // The query already in the URI, a=1, comes first and the parameters map's b=2 is appended
      // after it.
      assertTrue(body.contains("\"query\":\"a=1&b=2\""), body);
      assertTrue(body.contains("\"token\":\"t-u1\""), body);
      // One entry, 200 u1, means the callback ran once for this request and saw its properties.
      assertEquals(List.of("200 u1"), reported);
    }
  }

  @Test
  void postsTheBodyWithItsMediaTypeAndHeads() throws Exception {
    try (Client client = ApacheClientBuilder.builder().build()) {
      // The echo swaps double quotes for single ones so the sent JSON can sit inside its own JSON
      // string.
      try (Response response = client.send(PostRequest.builder(URI.create(base + "/echo"))
          .headers(HttpHeaders.builder().header("X-Token", "h").build())
          .postRequestBody(PostRequestBody.builder().data("{\"q\":\"日本\"}").mediaType("application/json").build())
          .build())) {
        String body = read(response.getInputStream().orElseThrow());
        assertTrue(body.contains("\"method\":\"POST\""), body);
        // Content-Type is echoed as the header's list of values, hence the brackets.
        assertTrue(body.contains("\"type\":\"[application/json]\""), body);
        assertTrue(body.contains("\"body\":\"{'q':'日本'}\""), body); // sent as UTF-8
        assertTrue(body.contains("\"token\":\"h\""), body);
      }
      // For HEAD, reply sends length -1 and writes nothing, so the stream is present but empty and
      // read returns -1 at once, while the status stays 404.
      try (Response head = client.send(HeadRequest.builder(URI.create(base + "/missing")).build())) {
        assertEquals(404, head.getStatus());
        assertEquals(-1, head.getInputStream().orElseThrow().read());
      }
    }
  }

  @Test
  void appliesTheReadTimeout() {
    try (Client client = ApacheClientBuilder.builder()
        .timeoutsConfig(TimeoutsConfigBuilder.builder().connectTimeoutMs(1000).readTimeoutMs(300).build()).build()) {
      // The handler takes 1500 ms against a 300 ms read timeout, so send must throw
      // ClientException instead of returning a Response.
      assertThrows(ClientException.class, () -> client.send(GetRequest.builder(URI.create(base + "/slow")).build()));
    }
  }

  @Test
  void parsesOnlyAcceptedStatuses() throws Exception {
    ApacheClientWithParser parser = ApacheClientWithParserBuilder.builder().build();
    // With SUCCESS_2XX as the valid group, a 200 body is parsed into a Map holding the echoed
    // method.
    ValidatedResponse<Map> ok = parser.send(GetRequestWithValidation.builder()
        .request(GetRequest.builder(URI.create(base + "/echo")).build())
        .validStatusResponse(DefaultHttpStatusGroup.SUCCESS_2XX).build(), Map.class);
    assertEquals("GET", ok.parsedObject().get("method"));
    // A 404 is outside the group: the status is kept, parsedObject stays null and the raw body can
    // still be read from unprocessedInputStream.
    ValidatedResponse<Map> missing = parser.send(GetRequestWithValidation.builder()
        .request(GetRequest.builder(URI.create(base + "/missing")).build())
        .validStatusResponse(DefaultHttpStatusGroup.SUCCESS_2XX).build(), Map.class);
    assertEquals(404, missing.status());
    assertNull(missing.parsedObject());
    assertEquals("gone", read(missing.unprocessedInputStream()));
  }

  /** The Jersey stack (002), as Sitecore builds it; a redirect to an unencoded location is followed. */
  @Test
  void jerseyClientReadsJson() throws Exception {
    // Both configs are generated from empty maps; the Jackson feature is what lets get(Map.class)
    // read the JSON body.
    javax.ws.rs.client.Client client = HttpClientBuilder.builder(
            ModelGenerator.generate(TimeoutsConfig.Properties.class, Map.of()),
            ModelGenerator.generate(ConnectionsConfig.Properties.class, Map.of()))
        .withJacksonFeature()
        .withLoggingFeature("test")
        .build();
    try {
      Map<?, ?> body = client.target(base + "/moved").request().get(Map.class);
      assertEquals("GET", body.get("method"));
    } finally {
      // Runs even when an assertion fails.
      client.close();
    }
  }

  /**
   * Closes the caller's stream after reading all of it, so each response stream is read once here.
   */
  private static String read(InputStream in) throws IOException {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Every reply is typed as JSON; the length is that of the UTF-8 bytes, not of the string's
   * chars, which differ for non-ASCII text, and HEAD gets -1 with nothing written.
   */
  private static void reply(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, ex.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
    if (!ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseBody().write(bytes);
    }
    ex.close();
  }
}
