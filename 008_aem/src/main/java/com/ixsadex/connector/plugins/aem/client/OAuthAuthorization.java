/*
 * Obtains and holds the OAuth bearer token that AEMClient attaches to requests. The token starts
 * as the configured access token. It is replaced by posting to the target's /oauth/token endpoint
 * with the refresh token or, if none is set, the JWT assertion. The token request goes through the
 * same AEMClient, and the JSON reply's access_token becomes the current token.
 */
package com.ixsadex.connector.plugins.aem.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate the OAuth token to authorize the connector against the AEM server.
 */
public class OAuthAuthorization {

  /**
   * Fills in, in order, the target, the refresh token or assertion, the client id, the client
   * secret and the redirect URI.
   */
  private static final String REFRESH_TOKEN_ENDPOINT = "%s/oauth/token?refresh_token=%s&grant_type=refresh_token&client_id=%s&client_secret=%s&redirect_uri=%s";
  private static final String JWT_GRANT_ENDPOINT = "%s/oauth/token?assertion=%s&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&client_id=%s&client_secret=%s&redirect_uri=%s";
  private static final Logger logger = LoggerFactory.getLogger(OAuthAuthorization.class);
  private static final ObjectMapper objectMapper = new ObjectMapper();
  private final ConfigWrapper config;

  /**
   * Volatile so a token set by one thread's refresh is read by threads building headers without
   * the lock.
   */
  private volatile String accessToken;

  @Inject
  public OAuthAuthorization(ConfigWrapper config) {
    this.config = config;
    this.accessToken = config.getAccessToken();
  }

  /**
   * The caller passes the token it saw. If another thread has already replaced that token, the
   * method returns without a request. Example: two threads get a 401 with token A; the first
   * replaces it with B, and the second sees A differs from B and simply uses B.
   */
  private synchronized void refreshAccessToken(String accessToken, AEMClient aemClient) throws IOException {
    if (!StringUtils.equals(accessToken, this.accessToken)) {
      return;
    }
    String url = "";
    if (!StringUtils.isBlank(config.getRefreshToken())) {
      // prepare for the refresh token request
      url = String.format(REFRESH_TOKEN_ENDPOINT,
          config.getTarget(),
          config.getRefreshToken(),
          config.getClientId(),
          config.getClientSecret(),
          config.getRedirectUri());
    } else if (!StringUtils.isBlank(config.getJwtToken())) {
      // prepare for the jwt token request
      url = String.format(JWT_GRANT_ENDPOINT,
          config.getTarget(),
          config.getJwtToken(),
          config.getClientId(),
          config.getClientSecret(),
          config.getRedirectUri());
    } else {
      throw new IllegalStateException("No refresh/jwt token specified");
    }
    logger.info("Requesting new access token");
    logger.debug("Requesting new access token from: {}", config.getTarget());

    // prepare the request
    HttpPost request = new HttpPost(url);

    //add headers
    request.addHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, URLEncodedUtils.CONTENT_TYPE));
    request.setProtocolVersion(HttpVersion.HTTP_1_1);
    BasicHttpEntity entity = new BasicHttpEntity();
    entity.setContent(new ByteArrayInputStream("".getBytes()));
    request.setEntity(entity);

    StringBuilder content = new StringBuilder();
    // This goes through execute(HttpRequest) directly, so the token request gets no bearer header
    // and no 401 retry.
    try (CloseableHttpResponse res = aemClient.execute(request)) {
      readContent(res.getEntity().getContent(), content);
    } catch (IOException e) {
      throw new IOException(String.format("OAuth token request failure. Response content read: %s", content), e);
    }
    try {
      // The reply must be a JSON object. A missing or non-string access_token, or a non-integer
      // expires_in, ends in OAuthTokenRequestException. expires_in is only logged and never
      // schedules a refresh.
      Map result = objectMapper.readValue(content.toString(), Map.class);
      this.accessToken = (String) result.get("access_token");
      Integer expiresIn = (Integer) result.get("expires_in");
      logger.debug("Using new access token");
      logger.info("Requested new access token, token expires in: {}", expiresIn);
    } catch (Exception e) {
      throw new OAuthTokenRequestException(String.format("OAuth token request failure. Response content read: %s",
          content
      ), e);
    }
  }

  private void readContent(InputStream is, StringBuilder builder) throws IOException {
    int b = 0;
    while ((b = is.read()) != -1) {
      builder.append(new String(new byte[]{(byte) b}));
    }
  }

  /**
   * When refresh is true, the token currently held is replaced. Separately, a null token leads to
   * refreshing with null; that null matches the current value, so a token is fetched before the
   * header is added.
   */
  public void addAuthorizationHeader(HttpRequest request, boolean refresh, AEMClient aemClient) throws IOException {
    // make sure the access token still valid or request new one
    if (refresh) {
      refreshAccessToken(accessToken, aemClient);
    }
    if (StringUtils.isBlank(accessToken)) {
      refreshAccessToken(null, aemClient);
    }
    // Add the access token to the request header
    request.addHeader(new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken));
  }

  /**
   * Unlike isEnabled, this ignores the access token. With only an access token configured, OAuth
   * is on but a 401 is not retried.
   */
  public boolean isTokenRefreshable() {
    return !StringUtils.isBlank(config.getRefreshToken())
        || !StringUtils.isBlank(config.getJwtToken());
  }

  public boolean isEnabled() {
    return !StringUtils.isBlank(config.getAccessToken())
        || !StringUtils.isBlank(config.getRefreshToken())
        || !StringUtils.isBlank(config.getJwtToken());
  }
}
