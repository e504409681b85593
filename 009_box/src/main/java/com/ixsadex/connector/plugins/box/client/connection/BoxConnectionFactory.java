package com.ixsadex.connector.plugins.box.client.connection;

import com.box.sdk.BoxAPIConnection;

/**
 * Each call yields a new connection; a ConnectionAuthenticator authenticates it later.
 */
public interface BoxConnectionFactory {

  /**
   * Creates new instance of {@link BoxAPIConnection} but does not authenticate it.
   * Authentication is performed once user information is known.
   *
   * @return Box api connection instance
   */
  BoxAPIConnection create();
}
