/*
 * Non-instantiable entry point that returns the package-private default client behind the public
 * interface.
 */
package com.ixsadex.fusion.connector.msgraph.client.users;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;

public class MsUsersClientFactory {

  private MsUsersClientFactory() {

  }

  public static MsUsersClient createClient(MsGraphDelegate delegate) {
    return new DefaultMsUsersClient(delegate);
  }
}
