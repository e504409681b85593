/*
 * Crawls a static test site from src/test/resources/web through the web plugin and Host, and
 * checks, for each page, the last line kind emitted. SiteServer serves that folder on a free
 * loopback port, answers conditional requests, can replace robots.txt and records each path asked
 * for, so tests can assert both what was emitted and what was never fetched. Each test starts from
 * the config.json resource with the server's address swapped in and changes single settings
 * through section. The login tests use small servers that hand out a session cookie only for the
 * right form parameters, and the JavaScript test starts a Selenium Grid in a separate JVM.
 */
package com.ixsadex.connector.plugins.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebPluginTest {

  /**
   * Absolute, so the startsWith check in handle compares like with like against resolved,
   * normalized request paths.
   */
  private static final Path SITE = Path.of("src/test/resources/web/site").toAbsolutePath();
  /** The address the site's sitemap and the config name; replaced by the test server's. */
  private static final String SITE_BASE = "http://127.0.0.1:8000";

  @TempDir
  Path dir;

  /**
   * The test site on a random loopback port, served as a static server does (folders without their slash
   * redirect, Last-Modified and If-Modified-Since); robots.txt may be replaced. Keeps the paths asked for.
   */
  static final class SiteServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Written from the server's handler thread and read or cleared from the test thread, hence a
     * concurrent list.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read by the handler, hence volatile; with robots null and status
     * 200 the real robots.txt file is served, and a non-200 status with robots null sends an empty
     * body.
     */
    volatile String robots;
    volatile int robotsStatus = 200;

    SiteServer() throws IOException {
      // Port 0 lets the system pick a free port, read back in base; backlog 0 takes the default.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", this::handle);
      server.start();
    }

    String base() {
      return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Order matters: the robots override comes first, then the folder redirect, then the index
     * file, the containment and existence check, the conditional 304, and finally the file itself.
     */
    private void handle(HttpExchange ex) throws IOException {
      String path = ex.getRequestURI().getPath();
      requested.add(path);
      // substring(1) drops the leading slash so resolve stays under SITE; normalize collapses
      // "..", and the startsWith check below answers 404 for any path that leaves the folder.
      Path file = SITE.resolve(path.substring(1)).normalize();
      if (path.equals("/robots.txt") && (robots != null || robotsStatus != 200)) {
        send(ex, robotsStatus, "text/plain", robots == null ? new byte[0] : robots.getBytes(UTF_8));
        return;
      }
      // A folder asked for without its slash, such as /section, gets a 301 to /section/; the
      // redirect test relies on this.
      if (Files.isDirectory(file) && !path.endsWith("/")) {
        ex.getResponseHeaders().add("Location", path + "/");
        send(ex, 301, "text/plain", new byte[0]);
        return;
      }
      if (Files.isDirectory(file)) {
        file = file.resolve("index.html");
      }
      if (!file.startsWith(SITE) || !Files.isRegularFile(file)) {
        send(ex, 404, "text/html", "<p>not found</p>".getBytes(UTF_8));
        return;
      }
      // Truncated to whole seconds because HTTP dates have second precision: a file modified at
      // 10:00:00.5 would otherwise always compare as after the If-Modified-Since 10:00:00 it was
      // served with, and never get a 304.
      Instant modified = Files.getLastModifiedTime(file).toInstant().with(java.time.temporal.ChronoField.NANO_OF_SECOND, 0);
      String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
      // Not modified after the given date gives a 304 with no body; a malformed header makes
      // ZonedDateTime.parse throw.
      if (since != null && !modified.isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())) {
        ex.sendResponseHeaders(304, -1);
        ex.close();
        return;
      }
      ex.getResponseHeaders().add("Last-Modified",
          DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
      String name = file.getFileName().toString();
      byte[] body = Files.readAllBytes(file);
      if (name.endsWith(".xml")) {
        // The sitemap files name SITE_BASE; rewriting it to base() makes the URLs they list point
        // at this server.
        body = new String(body, UTF_8).replace(SITE_BASE, base()).getBytes(UTF_8);
      }
      send(ex, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".pdf") ? "application/pdf"
          : name.endsWith(".xml") ? "application/xml" : "text/plain", body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
      ex.getResponseHeaders().add("Content-Type", type);
      // For HttpExchange a length of -1 means no body and 0 would mean a chunked body, so empty
      // bodies are sent as -1.
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    }

    @Override
    public void close() {
      server.stop(0);
    }
  }

  /** The README's config with the test server's address. */
  private static Map<String, Object> config(String base) throws IOException {
    // The path is relative to the working directory, so tests must run from the project folder;
    // Gson gives nested mutable maps with numbers as Double.
    String json = Files.readString(Path.of("src/test/resources/web/config.json")).replace(SITE_BASE, base);
    return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
  }

  @SuppressWarnings("unchecked")
  /** A crawl of /page.html alone (no sitemap) with one credential of the given kind. */
  private static Map<String, Object> loginConfig(String base, String kind, Map<String, Object> credential)
      throws IOException {
    Map<String, Object> config = config(base);
    // The lists are replaced, not added to, so the config's own start links and sitemap URLs are
    // dropped.
    section(config, null).put("startLinks", List.of(base + "/page.html"));
    section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
    section(config, "crawlAuthenticationConfig").put(kind, List.of(credential));
    return config;
  }

  /**
   * A null name returns the properties map itself; the maps are the live ones from Gson, so a put
   * changes the config later passed to run, and an unknown section name gives null and a
   * NullPointerException on put.
   */
  private static Map<String, Object> section(Map<String, Object> config, String name) {
    Map<String, Object> properties = (Map<String, Object>) config.get("properties");
    return name == null ? properties : (Map<String, Object>) properties.get(name);
  }

  /**
   * Host's log output is discarded; a null state path crawls as if for the first time.
   */
  private List<Map<String, Object>> run(Map<String, Object> config, Path state) {
    return new Host(WebPlugin.class, config, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        new PrintStream(OutputStream.nullOutputStream())).run();
  }

  /** The last kind emitted for each id (candidates left out), ids as paths of the site. */
  private static Map<String, String> outcome(List<Map<String, Object>> lines, String base) {
    Map<String, String> out = new LinkedHashMap<>();
    // skip(1) drops the validation line. Later lines overwrite earlier ones for the same id, so
    // the map keeps the last kind; removing base turns the root into "/", while ids without the
    // base, such as _crawl_sitemap, stay as they are.
    lines.stream().skip(1).filter(l -> !"candidate".equals(l.get("kind")))
        .forEach(l -> out.put(((String) l.get("id")).replace(base, ""), (String) l.get("kind")));
    return out;
  }

  private static Map<String, Object> item(List<Map<String, Object>> lines, String kind, String id) {
    return lines.stream().filter(l -> kind.equals(l.get("kind")) && id.equals(l.get("id"))).findFirst()
        .orElseThrow(() -> new AssertionError("no " + kind + " for " + id));
  }

  @Test
  void crawlsTheSiteThroughThePlugin() throws IOException {
    try (SiteServer site = new SiteServer()) {
      String base = site.base();
      List<Map<String, Object>> lines = run(config(base), null);

      assertEquals(List.of(), lines.get(0).get("errors"));
      Map<String, String> expected = new LinkedHashMap<>();
      for (String page : List.of("/", "/a/level1.html", "/a/b/level2.html", "/a/b/c/level3.html", "/docs/guide.pdf",
          "/section/", "/js.html", "/target.html", "/index.html", "/sitemap-only.html", "/from-noindex.html")) {
        expected.put(page, "content");
      }
      expected.put("_crawl_sitemap", "skip");
      expected.put("/noindex.html", "skip");
      expected.put("/missing.html", "delete");
      // Both sides become TreeMaps so the comparison ignores order and a failure prints both
      // sorted.
      assertEquals(new java.util.TreeMap<>(expected), new java.util.TreeMap<>(outcome(lines, base)));

      Map<String, Object> pdf = item(lines, "content", base + "/docs/guide.pdf");
      assertEquals("application/pdf", ((Map<?, ?>) pdf.get("fields")).get("mimeType"));
      assertTrue(((String) pdf.get("head")).startsWith("%PDF-1.4"));
      Map<String, Object> level1 = item(lines, "candidate", base + "/a/level1.html");
      // level1.html is found on the start page, so it is one step deep with the root as its
      // parent; depth is compared as a Long.
      assertEquals(Map.of("depth", 1L, "parent", base + "/"), level1.get("metadata"));
      // Without crawlJS the script's text is not there.
      assertEquals(List.of(""), ((Map<?, ?>) item(lines, "content", base + "/js.html").get("fields")).get("#out"));
      // robots.txt disallows /private/; the only link to nofollow.html is rel=nofollow.
      assertFalse(site.requested.contains("/private/secret.html"));
      assertFalse(site.requested.contains("/nofollow.html"));
    }
  }

  @Test
  void secondRunFollowsTheRecrawlRules() throws IOException {
    try (SiteServer site = new SiteServer()) {
      String base = site.base();
      Path state = dir.resolve("state.json");
      // The first run only fills the state file; clearing the request log leaves the second run's
      // requests alone to check.
      run(config(base), state);
      site.requested.clear();

      Map<String, Object> config = config(base);
      // With refreshAll off, only ids under the /a/ prefix or matching the regex are asked for
      // again.
      section(config, "recrawlRulesConfig").put("refreshAll", false);
      section(config, "recrawlRulesConfig").put("refreshIDPrefixes", List.of(base + "/a/"));
      // An upper-case escape class keeps its meaning: \S+ is any run of non-space characters.
      section(config, "recrawlRulesConfig").put("refreshIDRegexes", List.of("\\S+/js\\.html"));
      List<Map<String, Object>> lines = run(config, state);

      Map<String, String> outcome = outcome(lines, base);
      // Items outside the prefix and the regex are skipped without a request; those inside are asked
      // for again and, not modified since, skipped too.
      for (String page : List.of("/", "/docs/guide.pdf", "/js.html", "/noindex.html", "/sitemap-only.html",
          "_crawl_sitemap", "/a/level1.html", "/a/b/level2.html", "/a/b/c/level3.html")) {
        assertEquals("skip", outcome.get(page), page);
      }
      // The request log tells a skip made without any request (guide.pdf) from one where the page
      // was asked for again and answered 304 (js.html and the /a/ pages).
      assertFalse(site.requested.contains("/docs/guide.pdf"), site.requested.toString());
      assertTrue(site.requested.containsAll(List.of("/js.html", "/a/level1.html", "/a/b/level2.html", "/a/b/c/level3.html")));
      assertFalse(site.requested.contains("/a/b/c/d/level4.html"));
    }
  }

  @Test
  void missingPageIsASkipWithoutDelete404() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      section(config, "recrawlRulesConfig").put("delete404", false);
      // With delete404 off the 404 of missing.html yields a skip, where the full crawl gives a
      // delete.
      assertEquals("skip", outcome(run(config, null), site.base()).get("/missing.html"));
    }
  }

  @Test
  void robotsTxtGroupForTheCrawlerAndUnreadableRobots() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      // The group naming the crawler's product token (user agent "Ixsadex-Anda/2.0") is the one that applies.
      site.robots = "User-agent: *\nDisallow: /docs/\n\nUser-agent: Ixsadex-Anda\nDisallow: /a/\n";
      // The generic group would block /docs/, but the crawler's own group blocks only /a/, so
      // guide.pdf is fetched while level1.html is neither fetched nor emitted.
      Map<String, String> outcome = outcome(run(config, null), site.base());
      assertEquals("content", outcome.get("/docs/guide.pdf"));
      assertFalse(outcome.containsKey("/a/level1.html"));
      assertFalse(site.requested.contains("/a/level1.html"));

      // A robots.txt that fails (not a 404) denies the whole host: only the start link is fetched.
      try (SiteServer failing = new SiteServer()) {
        // With robots null, status 500 is sent with an empty body; the crawl then yields only the
        // start page and the sitemap skip.
        failing.robotsStatus = 500;
        Map<String, Object> other = config(failing.base());
        section(other, "linkDiscoveryConfig").put("sitemapURLs", List.of());
        assertEquals(Map.of("/", "content", "_crawl_sitemap", "skip"), outcome(run(other, null), failing.base()));
      }
    }
  }

  /** With infiniteTimeout (timeout 0) robots.txt is still read, so the crawl goes past the start link. */
  @Test
  void infiniteTimeoutStillReadsRobotsTxt() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      section(config, "crawlPerformanceConfig").put("infiniteTimeout", true);
      // level1.html is reachable only by following a link from the start page, which the crawl
      // does only after robots.txt has been read.
      assertEquals("content", outcome(run(config, null), site.base()).get("/a/level1.html"));
    }
  }

  @Test
  void depthLimit() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      // With depth 1, level1.html (one step) is emitted while level2.html (two steps) is never
      // requested; the metadata check skips lines without a depth.
      section(config, "limitDocumentsConfig").put("depth", 1);
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      List<Map<String, Object>> lines = run(config, null);
      assertEquals("content", outcome(lines, site.base()).get("/a/level1.html"));
      assertFalse(lines.stream().map(l -> (Map<?, ?>) l.get("metadata"))
          .anyMatch(m -> m != null && m.get("depth") instanceof Number d && d.longValue() > 1));
      assertFalse(site.requested.contains("/a/b/level2.html"));
    }
  }

  @Test
  void linkFilters() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      section(config, "limitDocumentsConfig").put("excludeExtensions", List.of("pdf"));
      // The pdf extension and the /a/b/ regex stop those URLs from being requested at all, not
      // just from being emitted; obeyLinkNofollow off lets the rel=nofollow link to nofollow.html
      // be followed.
      section(config, "limitDocumentsConfig").put("excludeRegexes", List.of(".*/a/b/.*"));
      section(config, "crawlAuthenticationConfig").put("obeyLinkNofollow", false);
      Map<String, String> outcome = outcome(run(config, null), site.base());
      assertEquals("content", outcome.get("/a/level1.html"));
      assertEquals("content", outcome.get("/nofollow.html"));
      assertFalse(site.requested.contains("/docs/guide.pdf"));
      assertFalse(site.requested.contains("/a/b/level2.html"));

      // With restrictToTree (on by default) and restrictToTreeUseHostAndPath, only links that start with a
      // start link are followed.
      site.requested.clear();
      // The same config is reused with the regex cleared; level3.html, in /a/b/c/, does not start
      // with the full start link /a/b/level2.html, so it is never requested.
      section(config, null).put("startLinks", List.of(site.base() + "/a/b/level2.html"));
      section(config, "linkDiscoveryConfig").put("restrictToTreeUseHostAndPath", true);
      section(config, "limitDocumentsConfig").put("excludeRegexes", List.of());
      assertEquals("content", outcome(run(config, null), site.base()).get("/a/b/level2.html"));
      assertFalse(site.requested.contains("/a/b/c/level3.html"));
    }
  }

  @Test
  void redirectsMustPassTheLinkRulesUnlessOnlyTheSlashChanges() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      // A redirect from moved.html landing on an excluded URL becomes an error line for
      // moved.html; /section/ matches an exclude regex too, yet the test expects it as content
      // because it is reached by a redirect that only adds the slash.
      section(config, "limitDocumentsConfig").put("excludeRegexes", List.of(".*/target\\.html", ".*/section/"));
      List<Map<String, Object>> lines = run(config, null);
      Map<String, Object> error = item(lines, "error", site.base() + "/moved.html");
      assertTrue(((String) error.get("error")).contains("Redirect to invalid URL"), error.toString());
      assertEquals("content", outcome(lines, site.base()).get("/section/"));
    }
  }

  @Test
  void rewriteLinkScriptChangesTheLinksFound() throws IOException {
    try (SiteServer site = new SiteServer()) {
      Map<String, Object> config = config(site.base());
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      section(config, "limitDocumentsConfig").put("depth", 1);
      section(config, null).put("rewriteLinkScript",
          "function rewriteLink(link) { return link.replace('level1.html', 'level1.html?via=script'); }");
      Map<String, String> outcome = outcome(run(config, null), site.base());
      assertEquals("content", outcome.get("/a/level1.html?via=script"));
      assertFalse(outcome.containsKey("/a/level1.html"));
    }
  }

  @Test
  void validatorReportsADeadStartLinkAndABadChromeArgument() throws IOException {
    // Binding to port 0 and closing at once yields a port with no listener, so connecting to the
    // start link fails.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    Map<String, Object> config = config("http://127.0.0.1:" + closedPort);
    section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
    // The test expects the argument headless, which has no leading dashes, to be reported
    // alongside the unreachable start link, each error on its own field.
    section(config, "javascriptEvaluationConfig").put("chromeExtraCommandLineArgs", "--disable-sync headless");
    List<?> errors = (List<?>) run(config, null).get(0).get("errors");
    assertEquals(Set.of("startLinks", "chromeExtraCommandLineArgs"),
        Set.copyOf(errors.stream().map(e -> ((Map<?, ?>) e).get("field")).toList()), errors.toString());
  }

  /**
   * SAML / smart form login without a browser: the login page's form (with its hidden token) is filled in
   * and posted; the session cookie it sets opens the pages.
   */
  @Test
  void smartFormLoginOpensThePages() throws IOException {
    // /login serves a form with a hidden token, /session sets the cookie only for the exact
    // expected parameters and redirects to /welcome, and every other path answers 403 without the
    // cookie.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    List<String> posted = new CopyOnWriteArrayList<>();
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
      if (path.equals("/login")) {
        SiteServer.send(ex, 200, "text/html", ("<form method='post' action='session'><input type='hidden' name='token'"
            + " value='t1'><input name='user'><input type='password' name='pw'></form>").getBytes(UTF_8));
      } else if (path.equals("/session")) {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        posted.add(body);
        // Comparing as sets ignores parameter order; a missing or extra parameter leaves the
        // cookie unset.
        if (Set.of(body.split("&")).equals(Set.of("token=t1", "user=alice", "pw=secret"))) {
          ex.getResponseHeaders().add("Set-Cookie", "sid=ok; Path=/");
        }
        // The redirect is sent whether or not the cookie was set, so a wrong post shows up only
        // when /page.html is later refused.
        ex.getResponseHeaders().add("Location", "/welcome");
        SiteServer.send(ex, 302, "text/html", new byte[0]);
      } else if (!cookie.contains("sid=ok")) {
        SiteServer.send(ex, 403, "text/html", "<p>log in first</p>".getBytes(UTF_8));
      } else {
        SiteServer.send(ex, path.equals("/page.html") || path.equals("/welcome") ? 200 : 404, "text/html",
            "<p>members only</p>".getBytes(UTF_8));
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // For samlAuth the action is the login page whose form gets filled in; for formAuth below it
      // is the post target itself. ttl is a Double, the number type Gson would produce.
      Map<String, Object> config = loginConfig(base, "samlAuth", Map.of("action", base + "/login",
          "ttl", 300000.0, "passwordParamName", "pw", "password", "secret",
          "paramsList", List.of(Map.of("key", "user", "value", "alice"))));
      List<Map<String, Object>> lines = run(config, null);
      assertEquals("content", outcome(lines, base).get("/page.html"), lines.toString());
      // Set.copyOf collapses identical posts, so this checks that every post carried the same
      // body, not how many posts were made.
      assertEquals(1, Set.copyOf(posted).size(), posted.toString());
    } finally {
      server.stop(0);
    }
  }

  /** A form login whose config has no ttl posts its parameters and the session cookie opens the pages. */
  @Test
  void formLoginWithoutATtlOpensThePages() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      if (ex.getRequestURI().getPath().equals("/session")) {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (Set.of(body.split("&")).equals(Set.of("user=alice", "pw=secret"))) {
          ex.getResponseHeaders().add("Set-Cookie", "sid=ok; Path=/");
        }
        // Answers 200 with no redirect, whether or not the parameters matched; only the cookie
        // decides whether /page.html opens.
        SiteServer.send(ex, 200, "text/html", new byte[0]);
      } else {
        boolean in = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).contains("sid=ok");
        SiteServer.send(ex, in ? 200 : 403, "text/html", "<p>members only</p>".getBytes(UTF_8));
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Map<String, Object> config = loginConfig(base, "formAuth", Map.of("action", base + "/session",
          "passwordParamName", "pw", "password", "secret", "paramsList", List.of(Map.of("key", "user", "value", "alice"))));
      List<Map<String, Object>> lines = run(config, null);
      assertEquals("content", outcome(lines, base).get("/page.html"), lines.toString());
    } finally {
      server.stop(0);
    }
  }

  /** The JavaScript path: Selenium Grid standalone in its own JVM drives Debian's chromium. */
  @Test
  void crawlJsRendersThePageInChromium() throws Exception {
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/chromedriver")), "chromium-driver is not installed");
    // A free port found by binding and closing, then handed to the grid; the port could in
    // principle be taken again in between.
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    // Runs Grid from the test's own classpath with the same java executable, output to grid.log;
    // --selenium-manager false leaves it to use the chromedriver already installed.
    Process grid = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "org.openqa.selenium.grid.Main", "standalone",
        "--host", "127.0.0.1", "--port", String.valueOf(port), "--selenium-manager", "false")
        .redirectErrorStream(true).redirectOutput(dir.resolve("grid.log").toFile()).start();
    try (SiteServer site = new SiteServer()) {
      // Inside the try, so the grid process is destroyed even if it never becomes ready.
      waitForGrid("http://127.0.0.1:" + port + "/status");
      Map<String, Object> config = config(site.base());
      section(config, null).put("startLinks", List.of(site.base() + "/js.html"));
      section(config, "linkDiscoveryConfig").put("sitemapURLs", List.of());
      section(config, "javascriptEvaluationConfig").put("crawlJS", true);
      section(config, "javascriptEvaluationConfig").put("seleniumHubUrl", "http://127.0.0.1:" + port + "/wd/hub");
      List<Map<String, Object>> lines = run(config, null);
      assertEquals(List.of(), lines.get(0).get("errors"));
      Map<String, Object> content = item(lines, "content", site.base() + "/js.html");
      assertEquals(List.of("Written by script"), ((Map<?, ?>) content.get("fields")).get("#out"));
    } finally {
      // destroy, then waitFor, so the grid's JVM has exited before the test ends.
      grid.destroy();
      grid.waitFor();
    }
  }

  /**
   * Polls every 500 ms for up to 90 s until /status answers 200 with "ready": true in exactly that
   * spacing; connection errors count as not yet up.
   */
  private static void waitForGrid(String status) throws InterruptedException {
    long end = System.currentTimeMillis() + 90_000;
    while (System.currentTimeMillis() < end) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(status).openConnection();
        if (connection.getResponseCode() == 200
            && new String(connection.getInputStream().readAllBytes(), UTF_8).contains("\"ready\": true")) {
          return;
        }
      } catch (IOException e) {
        // not up yet
      }
      Thread.sleep(500);
    }
    throw new AssertionError("Selenium Grid did not start");
  }
}
