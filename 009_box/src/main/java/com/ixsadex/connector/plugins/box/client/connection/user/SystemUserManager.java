/*
 * Builds one fixed identity for the connector's own system user from the Box configuration and
 * tells callers whether a given user input is that identity. The constructor resolves the id and
 * principal once, wraps them in a single shared UserConnectionInput, and the getters hand out
 * those same values for the life of the manager.
 */
package com.ixsadex.connector.plugins.box.client.connection.user;

import com.ixsadex.connector.plugins.box.config.BoxAuthenticationProperties;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.auth.BoxJwtAuthProperties;
import com.ixsadex.connector.plugins.box.helper.BoxAuthenticationHelper;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;

import javax.inject.Inject;

/**
 * Manages the system user inputs.
 */
public class SystemUserManager {

  private final String systemUserId;
  private final String systemUserPrincipal;
  private final UserConnectionInput systemConnectionInput;

  @Inject
  public SystemUserManager(BoxConfig config) {
    BoxAuthenticationProperties authenticationProperties = config.properties().authenticationProperties();
    BoxJwtAuthProperties jwtAuthProperties = authenticationProperties.jwtProperties();
    // The id is a constant, so the fallback principal below is always "system_user@principal".
    this.systemUserId = "system_user";
    // Only when both helper checks pass on the JWT settings does the principal become the
    // configured app entity ID; any other setup gets the built string.
    if (BoxAuthenticationHelper.isJwtAuth(jwtAuthProperties) && BoxAuthenticationHelper.isUserAccountType(jwtAuthProperties)) {
      this.systemUserPrincipal = jwtAuthProperties.appEntityId();
    } else {
      this.systemUserPrincipal = String.format("%s@principal", systemUserId);
    }
    // One anonymous instance is created per manager, and isSystemUser compares against this exact
    // object.
    this.systemConnectionInput = new UserConnectionInput() {
      @Override
      public String userId() {
        return systemUserId;
      }
      @Override
      public String userPrincipal() {
        return systemUserPrincipal;
      }
    };
  }

  /**
   * Calls equals on the argument, so the result depends on the argument's class; the instance from
   * getSystemUserInput matches itself because the anonymous class keeps Object's identity equals.
   * A null argument throws NullPointerException.
   */
  public boolean isSystemUser(UserConnectionInput userInput) {
    return userInput.equals(systemConnectionInput);
  }

  public UserConnectionInput getSystemUserInput() {
    return systemConnectionInput;
  }

  public String getSystemUserId() {
    return systemUserId;
  }

  public String getSystemUserPrincipal() {
    return systemUserPrincipal;
  }

}
