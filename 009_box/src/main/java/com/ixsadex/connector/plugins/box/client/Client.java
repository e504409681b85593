/*
 * Base class for the Box API clients: every connection comes from the injected PoolConnManager for
 * the given user input, and close shuts that manager down.
 */
package com.ixsadex.connector.plugins.box.client;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connector.plugins.box.client.connection.manager.PoolConnManager;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import javax.inject.Inject;

public class Client {
  private final PoolConnManager poolManager;

  @Inject
  public Client(PoolConnManager poolManager) {
    this.poolManager = poolManager;
  }

  /**
   * Any failure in the pool lookup surfaces as BoxException.
   */
  public BoxAPIConnection getApiConnection(UserConnectionInput input) throws BoxException {
    return poolManager.get(input);
  }

  public void close() {
    poolManager.close();
  }
}
