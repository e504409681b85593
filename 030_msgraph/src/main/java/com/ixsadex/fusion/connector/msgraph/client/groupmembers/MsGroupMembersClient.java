/*
 * Lists the members of one group, identified by id, as an iterator of MsGroupMember.
 */
package com.ixsadex.fusion.connector.msgraph.client.groupmembers;

import com.ixsadex.fusion.connector.msgraph.model.MsGroupMember;

import java.util.Iterator;

public interface MsGroupMembersClient
{
  Iterator<MsGroupMember> getGroupMembers(String id);
}
