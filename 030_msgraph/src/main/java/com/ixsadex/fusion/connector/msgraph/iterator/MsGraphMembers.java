/*
 * Iterates over the directory objects returned by the delegate's member-of request for the given
 * id, one page at a time, mapping each to an MsGraphMember. It follows each page's next-page
 * builder and stops at the first page without one.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphMember;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;

public class MsGraphMembers extends MsGraphIterator<MsGraphMember, DirectoryObject, IDirectoryObjectCollectionWithReferencesRequestBuilder, IDirectoryObjectCollectionWithReferencesPage> {
    public MsGraphMembers(MsGraphDelegate delegate, String id) {
        super(delegate.getMemberOfBuilder(id), delegate::getMemberOf);
    }

    @Override
    protected void updatePagination(IDirectoryObjectCollectionWithReferencesPage response) {
        // A null builder here ends iteration once the queued items are returned.
        nextRequestBuilder = response.getNextPage();
        hasNext = nextRequestBuilder != null;
    }

    @Override
    public MsGraphMember transform(DirectoryObject msObject) {
        return MsGraphMember.create(msObject);
    }
}
