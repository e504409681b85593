/*
 * Package-private client that answers each getGroupMembers call with a new MsGroupMembersIterator
 * for the given group id, all sharing the one delegate handed in by the factory.
 */
package com.ixsadex.fusion.connector.msgraph.client.groupmembers;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGroupMember;

import java.util.Iterator;

class DefaultMsGroupMembersClient
    implements MsGroupMembersClient
{
  private final MsGraphDelegate delegate;

  public DefaultMsGroupMembersClient(MsGraphDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public Iterator<MsGroupMember> getGroupMembers(String id)
  {
    return new MsGroupMembersIterator(delegate, id);
  }
}
