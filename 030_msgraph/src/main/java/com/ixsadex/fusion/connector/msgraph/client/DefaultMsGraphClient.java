/*
 * Implements MsGraphClient by handing every call to one shared delegate. The listing methods wrap
 * the delegate in a new iterator object for users, groups, a group's members or an id's
 * memberships. The single-user lookup and stop call the delegate directly. Every iterator built
 * here holds the same delegate that stop shuts down.
 */
package com.ixsadex.fusion.connector.msgraph.client;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphGroupMembers;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphGroups;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphMembers;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphUsers;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroupMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;

import java.util.Iterator;
import java.util.Optional;

@Deprecated
public class DefaultMsGraphClient<T extends MsGraphDelegate>
    implements MsGraphClient {

  /**
   * Shared by every iterator this client creates; the type parameter lets subclasses reach methods
   * specific to their delegate type without casting.
   */
  protected final T delegate;

  public DefaultMsGraphClient(T delegate) {
    this.delegate = delegate;
  }

  @Override
  public Iterator<MsGraphUser> getUsers() {
    // A new iterator is built on each call, and nothing is cached between calls.
    return new MsGraphUsers(delegate);
  }

  @Override
  public Iterator<MsGraphGroup> getGroups() {
    return new MsGraphGroups(delegate);
  }

  @Override
  public Iterator<MsGraphGroupMember> getGroupMembers(String id) {
    return new MsGraphGroupMembers(delegate, id);
  }

  @Override
  public Optional<MsGraphUser> getUser(String email) {
    return delegate.getUser(email);
  }

  @Override
  public Iterator<MsGraphMember> getMemberOf(String id) {
    return new MsGraphMembers(delegate, id);
  }

  @Override
  public void stop() throws Exception {
    delegate.stop();
  }
}
