/*
 * Authenticates a JWT connection, reusing a cached token when one exists, and then impersonates
 * the requested user unless the input is the system user. Tokens are looked up in the token cache
 * under a key built from the connection's user agent and client id plus the configured account
 * type and app entity id. A cache miss triggers full JWT authentication, while a hit copies the
 * stored access token and timestamps into the connection. Only the token step is wrapped as a
 * JWT_AUTH_ERROR BoxException.
 */
package com.ixsadex.connector.plugins.box.client.connection.authenticator;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.IAccessTokenCache;
import com.eclipsesource.json.JsonObject;
import com.ixsadex.connector.plugins.box.client.connection.user.SystemUserManager;
import com.ixsadex.connector.plugins.box.config.auth.BoxJwtAuthProperties;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.code.AuthErrorCode;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticate the connection to represent user, for which this connection object was created.
 */
public class JwtConnectionAuthenticator implements ConnectionAuthenticator {
  private static final Logger logger = LoggerFactory.getLogger(JwtConnectionAuthenticator.class);

  private final BoxJwtAuthProperties jwtAuthProperties;
  private final SystemUserManager systemUserManager;
  private final IAccessTokenCache tokenCache;

  public JwtConnectionAuthenticator(BoxJwtAuthProperties jwtAuthProperties,
                                    SystemUserManager systemUserManager,
                                    IAccessTokenCache tokenCache) {
    this.jwtAuthProperties = jwtAuthProperties;
    this.systemUserManager = systemUserManager;
    this.tokenCache = tokenCache;
  }

  @Override
  public void authenticate(BoxAPIConnection connection, UserConnectionInput userPrincipalInput) throws BoxException {
    // Besides SDK errors, this also catches the ClassCastException raised when the connection is
    // not a developer-edition one, and errors from cached JSON that cannot be parsed or lacks a
    // field.
    try {
      // authenticate first
      authenticate(connection);
    } catch (RuntimeException e) {
      throw BoxException.builder()
          .exception(e)
          .message(e.getMessage())
          .errorCode(AuthErrorCode.JWT_AUTH_ERROR)
          .build();
    }

    // impersonate unless the input represents the system user
    if (!systemUserManager.isSystemUser(userPrincipalInput)) {
      logger.info("Impersonating as user [{}]", userPrincipalInput.userPrincipal());
      // Later requests on this connection act as the given user id, while the log line shows the
      // principal.
      connection.asUser(userPrincipalInput.userId());
    }
  }

  private void authenticate(BoxAPIConnection connection) {
    String tokenCacheKey = getAccessTokenCacheKey(connection);
    Optional<String> cachedTokenInfo = Optional.ofNullable(tokenCache.get(tokenCacheKey));
    if (!cachedTokenInfo.isPresent()) {
      // fresh authentication
      BoxDeveloperEditionAPIConnection devConnection = (BoxDeveloperEditionAPIConnection) connection;
      devConnection.authenticate();
    } else {
      // update connection object with the token cache values
      JsonObject json = JsonObject.readFrom(cachedTokenInfo.get());
      // The cached entry must be a JSON object with accessToken as a string and lastRefresh and
      // expires as numbers.
      connection.setAccessToken(json.get("accessToken").asString());
      connection.setLastRefresh(json.get("lastRefresh").asLong());
      connection.setExpires(json.get("expires").asLong());
    }
  }

  private String getAccessTokenCacheKey(BoxAPIConnection connection) {
    // For example, agent A, client C, account type ENTERPRISE and entity 42 give the key
    // /A/C/ENTERPRISE/42.
    return String.format("/%s/%s/%s/%s",
        connection.getUserAgent(),
        connection.getClientID(),
        jwtAuthProperties.accountType(),
        jwtAuthProperties.appEntityId());
  }
}
