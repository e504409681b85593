/*
 * Iterates over all users returned by the delegate's user request, page after page, mapping each
 * User to an MsGraphUser.
 */
package com.ixsadex.fusion.connector.msgraph.iterator;

import com.ixsadex.fusion.connector.msgraph.delegate.MsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;

public class MsGraphUsers extends MsGraphIterator<MsGraphUser, User, IUserCollectionRequestBuilder, IUserCollectionPage> {
    public MsGraphUsers(MsGraphDelegate delegate) {
        super(delegate.getUsersBuilder(), delegate::getUsers);
    }

    @Override
    protected void updatePagination(IUserCollectionPage response) {
        // The next-page builder drives the following fetch; when it is null, hasNext becomes false
        // and iteration ends after the current page's items.
        nextRequestBuilder = response.getNextPage();
        hasNext = nextRequestBuilder != null;
    }

    @Override
    public MsGraphUser transform(User msObject) {
        return MsGraphUser.create(msObject);
    }
}
