package com.ixsadex.connector.plugins.box.client.connection.manager;

import com.box.sdk.BoxAPIConnection;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.connector.plugins.box.client.connection.BoxConnectionFactory;
import com.ixsadex.connector.plugins.box.client.connection.authenticator.ConnectionAuthenticator;
import com.ixsadex.connector.plugins.box.config.BoxAuthenticationProperties;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.code.ConnectionErrorCode;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Keeps one connection per distinct UserConnectionInput, so reuse depends on that type's equals
 * and hashCode.
 */
public class DefaultPoolConnManager implements PoolConnManager {

  private final LoadingCache<UserConnectionInput, BoxAPIConnection> cache;

  @Inject
  public DefaultPoolConnManager(BoxConfig config,
      BoxConnectionFactory boxConnectionFactory,
      ConnectionAuthenticator authenticator
  ) {
    // Size caps how many users are held; expiry counts minutes since last access. With size 100
    // and time 30, at most 100 connections stay, each dropped after 30 idle minutes and then
    // rebuilt and re-authenticated.
    BoxAuthenticationProperties authProperties = config.properties().authenticationProperties();

    // cache for box connection objects
    cache = CacheBuilder.newBuilder()
        .maximumSize(authProperties.userCacheSize().intValue())
        .expireAfterAccess(authProperties.userCacheExpirationTime().intValue(), TimeUnit.MINUTES)
        .build(new CacheLoader<UserConnectionInput, BoxAPIConnection>() {
          @Override
          public BoxAPIConnection load(UserConnectionInput input) throws Exception {
            // A failed create or authenticate is not cached, so the next get for that input tries
            // again.
            BoxAPIConnection apiConnection = boxConnectionFactory.create();
            // authenticate the connection with the user, for we will work now
            // user impersonating happens here, during auth phase
            authenticator.authenticate(apiConnection, input);
            return apiConnection;
          }
        });
  }

  /**
   * Loads back or new instance of {@link BoxAPIConnection} by the user key. Initializes box client against concrete
   * user with given credentials, so work is proceeded on behalf of the given user principal.
   *
   * @param input user representation
   * @return Box api connection instance
   */
  @Override
  public BoxAPIConnection get(UserConnectionInput input) throws BoxException {
    try {
      // Concurrent gets for the same input wait on a single load. Checked failures from the
      // factory or authenticator arrive as ExecutionException and are reported as NO_CONNECTION.
      return cache.get(input);
    } catch (ExecutionException e) {
      throw BoxException.builder()
          .exception(e)
          .message("Error while getting connection")
          .errorCode(ConnectionErrorCode.NO_CONNECTION)
          .build();
    }
  }

  @Override
  public void close() {
    // Only discards cached connections; later gets build and authenticate new ones.
    cache.invalidateAll();
  }
}
