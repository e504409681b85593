/*
 * Builds the group-members client from outside this package, rejecting a null delegate at creation
 * instead of on first use.
 */
package com.ixsadex.fusion.connector.msgraph.client.groupmembers;

import com.google.common.base.Preconditions;
import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;

public class MsGroupMembersClientFactory
{
  private MsGroupMembersClientFactory() {
  }

  public static MsGroupMembersClient createClient(MsGraphDelegate delegate) {
    Preconditions.checkNotNull(delegate);
    return new DefaultMsGroupMembersClient(delegate);
  }
}
