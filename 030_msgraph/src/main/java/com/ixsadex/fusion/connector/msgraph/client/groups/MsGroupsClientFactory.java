/*
 * Builds the default groups client, whose constructor is package-private, after rejecting a null
 * delegate, so the failure shows at creation rather than on the first delta request.
 */
package com.ixsadex.fusion.connector.msgraph.client.groups;

import com.google.common.base.Preconditions;
import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;

public class MsGroupsClientFactory {
  private MsGroupsClientFactory() {
  }

  public static MsGroupsClient createClient(MsGraphDelegate delegate) {
    Preconditions.checkNotNull(delegate);
    return new DefaultMsGroupsClient(delegate);
  }
}
