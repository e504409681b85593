/*
 * Contract for reading users, groups and memberships: collections come back as iterators, a lookup
 * of one user by email comes back as an Optional, and stop shuts the client down.
 */
package com.ixsadex.fusion.connector.msgraph.client;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroupMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;

import java.util.Iterator;
import java.util.Optional;

@Deprecated
public interface MsGraphClient {
  void stop() throws Exception;

  Iterator<MsGraphUser> getUsers();

  Iterator<MsGraphGroup> getGroups();

  Iterator<MsGraphGroupMember> getGroupMembers(String id);

  /**
   * The Optional return type lets callers tell "no such user" apart without a null check.
   */
  Optional<MsGraphUser> getUser(String email);

  Iterator<MsGraphMember> getMemberOf(String id);
}
