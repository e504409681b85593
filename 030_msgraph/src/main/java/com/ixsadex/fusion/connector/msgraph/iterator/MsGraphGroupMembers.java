/*
 * Walks the paged member list of the group whose id is given to the constructor, yielding each
 * directory object as an MsGraphGroupMember. The base iterator fetches pages through the
 * delegate's member call. This class points it at each following page, and transform maps every
 * raw object through MsGraphGroupMember.create.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroupMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;

public class MsGraphGroupMembers extends MsGraphIterator<MsGraphGroupMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage> {
    public MsGraphGroupMembers(MsGraphDelegate delegate, String id) {
        super(delegate.getMembersByGroupBuilder(id), delegate::getMembersByGroup);
    }

    @Override
    protected void updatePagination(IDirectoryObjectCollectionWithReferencesPage response) {
        // A null next page ends the walk: hasNext becomes false, so computeNext returns end of
        // data once the queue is empty.
        nextRequestBuilder = response.getNextPage();
        hasNext = nextRequestBuilder != null;
    }

    @Override
    public MsGraphGroupMember transform(DirectoryObject msObject) {
        return MsGraphGroupMember.create(msObject);
    }
}
