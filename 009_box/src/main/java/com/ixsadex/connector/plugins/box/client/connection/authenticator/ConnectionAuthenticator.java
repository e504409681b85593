/*
 * Contract for preparing a freshly created, unauthenticated Box connection to act for the given
 * user.
 */
package com.ixsadex.connector.plugins.box.client.connection.authenticator;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

/**
 * Performs authentication depending on the connection object type.
 */
public interface ConnectionAuthenticator {

  /**
   * Changes the connection in place; nothing is returned.
   */
  void authenticate(BoxAPIConnection connection, UserConnectionInput userPrincipalInput) throws BoxException;
}
