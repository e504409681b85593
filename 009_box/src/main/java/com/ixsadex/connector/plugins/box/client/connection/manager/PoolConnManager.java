package com.ixsadex.connector.plugins.box.client.connection.manager;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

/**
 * Manages Box API connection objects organized in a pool.
 */
public interface PoolConnManager {

  /**
   * Gets connection object.
   *
   * @param input data required to build proper user connection object
   * @return instance of connection object
   */
  BoxAPIConnection get(UserConnectionInput input) throws BoxException;

  /**
   * Closes all connection of underlying pool.
   */
  void close();
}
