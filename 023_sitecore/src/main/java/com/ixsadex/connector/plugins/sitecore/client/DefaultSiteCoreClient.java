/*
 * Talks to a Sitecore server in two ways: item reads go out as HTTP GETs assembled by the nested
 * Builder and run through runQuery under a shared Retryer, while change detection pages through a
 * SQL query, loaded from the classpath, over a JDBC connection. login fills the cookie and token
 * fields, and addAuthentication attaches them to every later request. Item calls therefore carry
 * no credentials until login has run once or a 403 has triggered it through the retry predicate.
 * Responses are mapped into model objects by SiteCoreItem and SiteCoreItemList.
 */
package com.ixsadex.connector.plugins.sitecore.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.exception.SiteCoreException;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreChangeAction;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItemChange;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItemList;
import com.ixsadex.connector.plugins.sitecore.sql.ConnectionProvider;
import com.ixsadex.fusion.connector.component.Retryer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSiteCoreClient implements SiteCoreClient {
  private static final Logger logger = LoggerFactory.getLogger(DefaultSiteCoreClient.class);
  private static final String TEST_QUERY = "SELECT 1";
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final SiteCoreConfig sitecoreConfig;
  private final Client httpClient;
  /**
   * Set by login from the response JSON and sent as a "token" header; a login whose response has
   * no usable token leaves the earlier value in place.
   */
  private String token;
  /**
   * The .ASPXAUTH cookie from the most recent login that returned one; it is replaced only when a
   * new login response carries that cookie.
   */
  private Cookie cookie;
  private final Retryer retryer;
  private final String incrementalQuery;

  private final ConnectionProvider connectionProvider;

  @Inject
  public DefaultSiteCoreClient(
    Client httpClient,
    SiteCoreConfig sitecoreConfig,
    Provider<Retryer> retryerProvider,
    ConnectionProvider connectionProvider
  ) {
    this.sitecoreConfig = sitecoreConfig;
    this.httpClient = httpClient;
    this.retryer = retryerProvider.get();
    this.connectionProvider = connectionProvider;

    // The predicate returns false only for a SiteCoreException with status 404. Other failures,
    // including non-HTTP errors and a 403 whose re-login itself fails, return true.
    this.retryer.withRetryOn(throwable -> {
      if (!(throwable instanceof SiteCoreException)) {
        return true;
      }

      SiteCoreException sitecoreException = (SiteCoreException) throwable;

      switch (sitecoreException.getResponseStatus()) {
        // Re-running login refreshes the cookie and token fields, so the next attempt's
        // addAuthentication picks up the new session.
        case 403:
          // refresh cookie
          logger.warn("Sitecore auth session expired");
          try {
            login();
            logger.warn("Sitecore auth session refreshed");
            return true;
          } catch (Exception ex) {
            logger.error("Cannot refresh Sitecore auth session: {}", ex.getMessage());
            return true;
          }
        case 404:
          return false;
      }

      return true;
    });

    // The query is loaded once, at construction, so a missing or unreadable resource makes
    // construction fail rather than the first processChangesSince call.
    try (InputStream queryStream = getClass().getResourceAsStream("/incremental-query.sql")) {
      this.incrementalQuery = IOUtils.toString(
        queryStream,
        StandardCharsets.UTF_8
      );
    } catch (IOException e) {
      throw  new RuntimeException("Could not read the incremental-query.sql file from the classpath", e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void login() throws Exception {
    // Gives <sitecoreServerURL>/sitecore/api/ssc/auth/login; neither segment is encoded, and no
    // database parameter is added here.
    WebTarget webTarget = DefaultSiteCoreClient.Builder
        .newBuilder(sitecoreConfig, httpClient)
        .withPath("/sitecore/api/ssc", false)
        .withPath("/auth/login", false)
        .build();

    Map<String, String> loginData = new HashMap<>();
    loginData.put("domain", "sitecore");
    loginData.put("username", sitecoreConfig.properties().sitecoreUsername());
    loginData.put("password", sitecoreConfig.properties().sitecorePassword());

    Response response =
        webTarget.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(loginData));

    int responseStatus = response.getStatus();
    if (responseStatus != Response.Status.OK.getStatusCode()) {
      // A non-200 status ends the login with the response body in the message, and neither the
      // cookie nor the token is touched.
      throw
          new Exception(
              String.format(
                  "Login request failed: status[%s], error: [%s]",
                  responseStatus,
                  response.readEntity(String.class)
              )
          );
    }

    if (response.getCookies().containsKey(".ASPXAUTH")) {
      cookie = response.getCookies().get(".ASPXAUTH").toCookie();
    }

    // Try to get the token from the 'token' field of the response json
    response.bufferEntity();
    // Buffering first lets the body be read as a String here even though the response was already
    // inspected for cookies.
    String json = response.readEntity(String.class);
    if (StringUtils.isNotBlank(json)) {
      Map<String, String> loginResp = null;
      try {
        // A body whose values cannot all map to String, such as a nested object, fails here; the
        // error is only logged at debug level and the cookie alone carries authentication.
        loginResp = OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, String>>(){});
        token = loginResp.get("token");
      } catch (IOException e) {
        logger.debug("Could not read the login response JSON string. Will rely on the cookie based auth.", e);
      }
    }
  }

  @Override
  public void testDatabaseCredentials() throws Exception {
    // Success means only that a connection was obtained and SELECT 1 ran without an SQLException;
    // the result rows are not read.
    try (Connection con = connectionProvider.get();
         PreparedStatement pstmt = con.prepareStatement(TEST_QUERY);
    )
    {
      ResultSet rs = null;
      try {
        pstmt.executeQuery();
        logger.info("Successfully tested the database connection using {}", TEST_QUERY);
      } finally {
        if (rs != null) {
          rs.close();
        }
      }
    }
  }

  @Override
  public SiteCoreItem getItemByPath(String itemPath, Map<String, String> parameters) throws Exception {
    DefaultSiteCoreClient.Builder builder = DefaultSiteCoreClient.Builder
        .newBuilder(sitecoreConfig, httpClient)
        .withPath("/sitecore/api/ssc", false)
        .withPath("/item", false);

    withDatabase(builder);

    // Copying keeps the caller's map unchanged; an existing "path" key in it is overwritten by
    // itemPath.
    Map<String, String> parametersWithItemPath = new HashMap<>(parameters);
    parametersWithItemPath.put("path", itemPath);
    parametersWithItemPath.forEach(builder::withParam);

    @SuppressWarnings("unchecked")
    Map<String, Object> response =
        this.runQuery(builder.build(), Map.class);

    // No response headers are gathered on this path, so the model gets an empty header map.
    return SiteCoreItem.transform(response, Collections.emptyMap());
  }

  @Override
  public SiteCoreItem getItemById(String itemId, Map<String, String> parameters) throws Exception {
    // The item id is URL-encoded as a single segment, e.g. {AB-12} gives
    // /sitecore/api/ssc/item/%7BAB-12%7D.
    DefaultSiteCoreClient.Builder builder = DefaultSiteCoreClient.Builder
        .newBuilder(sitecoreConfig, httpClient)
        .withPath("/sitecore/api/ssc", false)
        .withPath("/item", false)
        .withPath(itemId, true);

    withDatabase(builder);

    parameters.forEach(builder::withParam);

    // runQuery fills this map with a "ContentLength" entry from the HTTP response, which transform
    // then receives.
    HashMap<String, Object> headers = new HashMap<>();
    Map<String, Object> response =
        this.runQuery(builder.build(), Map.class, headers);

    return SiteCoreItem.transform(response, headers);
  }

  @Override
  public SiteCoreItemList getItemChildren(String itemId, Map<String, String> parameters) throws Exception {
    DefaultSiteCoreClient.Builder builder = DefaultSiteCoreClient.Builder
        .newBuilder(sitecoreConfig, httpClient)
        .withPath("/sitecore/api/ssc", false)
        .withPath("/item", false)
        .withPath(itemId, true)
        .withPath("/children", false);

    withDatabase(builder);

    parameters.forEach(builder::withParam);

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> response =
        this.runQuery(builder.build(), List.class);

    return SiteCoreItemList.transform(response);
  }

  @Override
  public void processChangesSince(
    String itemPath,
    OffsetDateTime since,
    Consumer<SiteCoreItemChange> changeConsumer
  ) throws Exception {
    try(Connection con = connectionProvider.get();
        PreparedStatement pstmt = con.prepareStatement(incrementalQuery);
    )
    {
      int resultsLastQuery = -1;
      int pageNumber = 0;
      // Pages run until one returns fewer rows than the page size. With a size of 100, pages of
      // 100 and 37 rows stop after page 2; exactly 200 changes need a third query that returns 0
      // rows.
      while (resultsLastQuery == -1 || resultsLastQuery == sitecoreConfig.properties().databaseProperties().sitecoreDatabaseMaxQuerySize()){
        // The first parameter is itemPath with a trailing %, e.g. /sitecore/content becomes
        // /sitecore/content%.
        pstmt.setString(1, itemPath + "%");

        // limiting the time to what the connector requested
        pstmt.setTimestamp(2, Timestamp.valueOf(since.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
        pstmt.setInt(3, sitecoreConfig.properties().databaseProperties().sitecoreDatabaseMaxQuerySize());
        // if there are more changes than the page, iterates through them.
        pageNumber++;
        // pageNumber is incremented before binding, so the first query asks for page 1.
        pstmt.setInt(4, pageNumber);
        pstmt.setInt(5, sitecoreConfig.properties().databaseProperties().sitecoreDatabaseMaxQuerySize());
        logger.debug("Changes sql query: {}", pstmt);

        // Reset before reading so the loop condition sees only this page's row count.
        resultsLastQuery = 0;
        // Process each change
        try (ResultSet rs = pstmt.executeQuery()) {
          while (rs.next()) {
            resultsLastQuery++;
            // Action must exactly match a SiteCoreChangeAction constant name, or valueOf throws
            // and the scan stops. A null ID or Date also throws. Date is read as UTC wall-clock time.
            SiteCoreItemChange change = new SiteCoreItemChange(
              rs.getString("ID").toLowerCase(),
              rs.getString("ItemPath"),
              rs.getString("Name"),
              SiteCoreChangeAction.valueOf(rs.getString("Action")),
              OffsetDateTime.of(rs.getTimestamp("Date").toLocalDateTime(), ZoneOffset.UTC)
            );
            // Each change reaches the consumer as soon as its row is read; an exception from the
            // consumer ends the scan and closes the statement and connection.
            changeConsumer.accept(change);
          }
        }
      }
    }

  }

  @Override
  public InputStream getMediaItemData(String mediaItemURL) {
    // The URL is appended unencoded after the server URL, so it must be a path on that server, not
    // an absolute address.
    DefaultSiteCoreClient.Builder builder = DefaultSiteCoreClient.Builder
        .newBuilder(sitecoreConfig, httpClient)
        .withPath(mediaItemURL, false);

    withDatabase(builder);

    return this.runQuery(builder.build(), InputStream.class);
  }

  private void withDatabase(DefaultSiteCoreClient.Builder builder) {
    // The database parameter is added only when a config is present and its sitecoreDatabase is
    // neither null nor empty.
    Optional.ofNullable(this.sitecoreConfig)
        .map(SiteCoreConfig::properties)
        .map(SiteCoreConfig.Properties::sitecoreDatabase)
        .map(Strings::emptyToNull)
        .ifPresent(sitecoreDb -> builder.withParam("database", sitecoreDb));
  }

  private Invocation.Builder addAuthentication(WebTarget webTarget) {
    // Cookie and token are independent, so a request can carry both, either or neither.
    Invocation.Builder res = webTarget.request();

    if (cookie != null) {
      res.cookie(cookie);
    }

    if (StringUtils.isNotBlank(token)) {
      res.header("token", token);
    }

    return res;
  }

  @SuppressWarnings("unchecked")
  private <T> T runQuery(WebTarget webTarget, Class<T> responseType) {
    // Collects headers into a throwaway map the caller never sees.
    return runQuery(webTarget, responseType, new HashMap<>());
  }

  @SuppressWarnings("unchecked")
  private <T> T runQuery(WebTarget webTarget, Class<T> responseType, HashMap<String, Object> headers) {
    // The whole request, authentication included, runs inside the retryer, so an attempt after a
    // 403 re-login uses the refreshed credentials.
    return (T) retryer.get(() -> {
      try {
        Invocation.Builder builder = addAuthentication(webTarget);

        Response response = builder.get();

        // Headers are copied before the status check, so a failed attempt still writes
        // ContentLength; a later attempt overwrites it.
        headers.putAll(buildHeadersMap(response));

        int responseStatus = response.getStatus();

        if (responseStatus != Response.Status.OK.getStatusCode()) {
          throw
            new SiteCoreException(
              String.format(
                "Error in request, error: [%s]",
                response.readEntity(String.class)
              ),
              responseStatus
            );
        }

        return response.readEntity(responseType);
      } catch (SiteCoreException e) {
        // Rethrown unchanged so the retry predicate can read its HTTP status.
        throw e;
      } catch (Throwable t) {
        logger.error("Unexpected error: [{}]", t.getMessage());
        // Anything else is wrapped in a plain Exception, which the predicate treats as retryable.
        throw new Exception(t);
      }
    });
  }

  /**
   * Collects path segments and query parameters, then builds a WebTarget against the configured
   * server URL.
   */
  private static class Builder {
    private SiteCoreConfig config;
    private Client client;
    private StringBuilder path;
    private Map<String, String> params;

    public Builder(SiteCoreConfig config, Client client) {
      this.config = config;
      this.client = client;
      this.path = new StringBuilder();
      this.params = new HashMap<>();
    }

    public static DefaultSiteCoreClient.Builder newBuilder(
        SiteCoreConfig config,
        Client client
    ) {
      return new DefaultSiteCoreClient.Builder(config, client);
    }

    public Builder withPath(String path, boolean encode) {
      // Each call adds exactly one slash and drops one leading slash from the segment, so "/item"
      // and "item" both give "/item". With encode true, a slash inside the segment becomes %2F.
      this.path.append("/");

      if (path.startsWith("/")) {
        path = path.substring(1, path.length());
      }

      try {
        if (encode) {
          this.path.append(URLEncoder.encode(path, "UTF-8"));
        } else {
          this.path.append(path);
        }
        return this;
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(String.format("Can not encode path: [%s]", path));
      }
    }

    public DefaultSiteCoreClient.Builder withParam(String paramKey, String paramValue) {
      this.params.put(paramKey, paramValue);
      return this;
    }

    public WebTarget build() {
      // WebTarget is immutable and queryParam returns a new target; the reference holder lets the
      // lambda below replace it on each step.
      AtomicReference<WebTarget> target = new AtomicReference<>();
      WebTarget initialWebTarget =
          this.client
              .target(this.config.properties().sitecoreServerURL())
              .path(this.path.toString());

      target.set(initialWebTarget);

      // Parameters are applied in HashMap order; a key set twice with withParam keeps only its
      // last value.
      params.forEach((key, value) -> target.set(target.get().queryParam(key, value)));

      return target.get();
    }
  }

  private Map<String, Object> buildHeadersMap(Response response) {
    Map<String, Object> headersMap = new HashMap<>();

    // getLength returns -1 when the response declares no length.
    headersMap.put("ContentLength", response.getLength());

    return headersMap;
  }

  @VisibleForTesting
  Cookie getCookie() {
    return cookie;
  }

  @VisibleForTesting
  String getToken() {
    return token;
  }
}
