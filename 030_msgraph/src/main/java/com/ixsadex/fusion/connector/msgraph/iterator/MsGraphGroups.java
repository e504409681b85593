/*
 * Iterates over every group returned by the delegate's group request, page by page, turning each
 * Group into an MsGraphGroup. Paging follows each response's next-page builder until a page has
 * none.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphGroup;
import com.microsoft.graph.models.extensions.Group;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;

public class MsGraphGroups extends MsGraphIterator<MsGraphGroup, Group, IGroupCollectionRequestBuilder, IGroupCollectionPage> {
    public MsGraphGroups(MsGraphDelegate delegate) {
        super(delegate.getGroupsBuilder(), delegate::getGroups);
    }

    @Override
    protected void updatePagination(IGroupCollectionPage response) {
        // Stores the builder the next runQuery will use; a null here stops iteration.
        nextRequestBuilder = response.getNextPage();
        hasNext = nextRequestBuilder != null;
    }

    @Override
    public MsGraphGroup transform(Group msObject) {
        return MsGraphGroup.create(msObject);
    }
}
