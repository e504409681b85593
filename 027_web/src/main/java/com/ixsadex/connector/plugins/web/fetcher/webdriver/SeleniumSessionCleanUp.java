package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

/**
 * Ends the browser sessions that a crawl left behind on the Selenium hub (a crawl that died without
 * quitting its drivers): sessions the hub reports as started more than STALE_AFTER ago. Runs when
 * the driver pool starts and when it shuts down; does nothing when no browser is used, and never
 * fails the crawl.
 */
@Slf4j
public class SeleniumSessionCleanUp {

  /** A session older than the pool's longest page-load timeout (24 h) is stale. */
  static final Duration STALE_AFTER = Duration.ofHours(24);

  private static final int TIMEOUT_MS = 5000;

  private final WebConfig config;

  @Inject
  public SeleniumSessionCleanUp(WebConfig config) {
    this.config = config;
  }

  public void runCleanUp() {
    if (!config.properties().javascriptEvaluationConfig().crawlJS()
        && !config.properties().javascriptEvaluationConfig().jsEnabledAuth()) {
      return;
    }
    String hubUrl = config.properties().javascriptEvaluationConfig().seleniumHubUrl();
    try {
      HttpURLConnection statusConnection = open(hubUrl + "/status", "GET");
      JsonObject status;
      try (InputStreamReader reader = new InputStreamReader(
          statusConnection.getInputStream(), StandardCharsets.UTF_8)) {
        status = JsonParser.parseReader(reader).getAsJsonObject();
      } finally {
        statusConnection.disconnect();
      }
      Instant staleBefore = Instant.now().minus(STALE_AFTER);
      for (JsonElement node : status.getAsJsonObject("value").getAsJsonArray("nodes")) {
        for (JsonElement slot : node.getAsJsonObject().getAsJsonArray("slots")) {
          JsonElement session = slot.getAsJsonObject().get("session");
          if (session == null || !session.isJsonObject()) {
            continue;
          }
          String id = session.getAsJsonObject().get("sessionId").getAsString();
          Instant start = Instant.parse(session.getAsJsonObject().get("start").getAsString());
          if (start.isBefore(staleBefore)) {
            HttpURLConnection deleteConnection = open(hubUrl + "/session/" + id, "DELETE");
            int code;
            try {
              code = deleteConnection.getResponseCode();
            } finally {
              deleteConnection.disconnect();
            }
            log.info("Ended stale Selenium session {} started {} (status {})", id, start, code);
          }
        }
      }
    } catch (Exception e) {
      log.warn("Could not clean up Selenium sessions at {}: {}", hubUrl, e.toString());
    }
  }

  private static HttpURLConnection open(String url, String method) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    return connection;
  }
}
