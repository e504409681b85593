/*
 * Pages through one user's drives from Microsoft Graph and turns each Graph Drive into a OneDrive
 * that keeps only its id. The constructor gives the base iterator the first request builder for
 * the user and a function that runs any builder through the delegate. After each response, the
 * pagination hook stores the builder for the next page.
 */
package com.ixsadex.connector.plugins.onedrive.iterator;

import com.ixsadex.connector.plugins.onedrive.delegate.OneDriveDelegate;
import com.ixsadex.connector.plugins.onedrive.model.OneDrive;
import com.ixsadex.fusion.connector.msgraph.iterator.MsGraphIterator;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;

public class OneDriveDrives extends MsGraphIterator<OneDrive, Drive, IDriveCollectionRequestBuilder,
    IDriveCollectionPage> {

    public OneDriveDrives(OneDriveDelegate delegate, String userId) {
        super(delegate.getUserDrivesBuilder(userId), builder -> delegate.getUserDrives(builder));
    }

    @Override
    protected void updatePagination(IDriveCollectionPage response) {
        // Graph gives no next-page builder on the last page, so a null here is what ends paging.
        this.nextRequestBuilder = response.getNextPage();
        this.hasNext = this.nextRequestBuilder != null;
    }

    @Override
    public OneDrive transform(Drive msObject) {
        return OneDrive.create(msObject);
    }
}
