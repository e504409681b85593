package com.ixsadex.connector.plugins.box.client.connection.authenticator;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.code.AuthErrorCode;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

/**
 * Authenticate the connection to represent user, for which this connection object was created.
 */
public class OAuthConnectionAuthenticator implements ConnectionAuthenticator {

  /**
   * The user input is ignored: every connection acts as the owner of the refresh token.
   */
  @Override
  public void authenticate(BoxAPIConnection connection, UserConnectionInput userPrincipalInput) throws BoxException {
    // no impersonation here, only refresh the token when needed
    if (connection.needsRefresh()) {
      // A refresh is only requested when the token needs it; failures are reported as
      // OAUTH_AUTH_ERROR.
      try {
        connection.refresh();
      } catch (RuntimeException e) {
        throw BoxException.builder()
            .exception(e)
            .message(e.getMessage())
            .errorCode(AuthErrorCode.OAUTH_AUTH_ERROR)
            .build();
      }
    }
  }
}
