package com.ixsadex.fusion.connector.msgraph.client.groupmembers;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphIterator;
import com.ixsadex.fusion.connector.msgraph.model.MsGroupMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;

/**
 * MsGraphIterator for group member objects.
 */
public class MsGroupMembersIterator
    extends MsGraphIterator<MsGroupMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage>
{
  /**
   * Hands the parent iterator the delegate's request builder for this group, together with the
   * delegate method that fetches one page from it.
   */
  public MsGroupMembersIterator(MsGraphDelegate delegate, String id) {
    super(delegate.getMembersByGroupBuilder(id), delegate::getMembersByGroup);
  }

  @Override
  protected void updatePagination(IDirectoryObjectCollectionWithReferencesPage response) {
    // Each response's next-page builder becomes the next request. A null builder marks the last
    // page and sets hasNext to false.
    nextRequestBuilder = response.getNextPage();
    hasNext = nextRequestBuilder != null;
  }

  @Override
  public MsGroupMember transform(DirectoryObject msObject) {
    // Every raw directory object on a page becomes an MsGroupMember through GroupMemberImpl.
    return GroupMemberImpl.create(msObject);
  }
}
